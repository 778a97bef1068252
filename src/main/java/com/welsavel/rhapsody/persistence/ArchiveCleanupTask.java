/*
 * Removes data older than a cutoff in ordered phases, and lets the scheduler start that work
 * through a chosen archive strategy. executeTask turns the configured expiry period and interval
 * into a cutoff date and hands it to a strategy from ArchiveSchedulerFactory. execute runs on a
 * supplied connection: it walks four selects keyed by the cutoff, with one update on a second
 * connection in between. Each row found becomes a delete or purge task submitted to one
 * BodyTaskExecutor, and each phase waits for that executor to go idle before the next starts. The
 * delete tasks share CounterHolder objects whose totals are logged at the end.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.schedule.ScheduledTask;
import com.welsavel.rhapsody.schedule.TimePeriod;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * This task purges old data from the database.  Scheduled by the
 * ArchiveCleanupScheduler, it runs the archive strategy for data older
 * than its expiry time.
 */
class ArchiveCleanupTask extends DBAccess implements ScheduledTask
{
    /**
     * Cutoff in epoch milliseconds, bound as a Timestamp to every statement in execute; it is zero
     * for tasks built by the scheduler constructor.
     */
    private final long cutoffTime;
    /**
     * Passed both to the BodyTaskExecutor in execute and to the strategy factory in executeTask.
     */
    private final int retentionDays;
    /**
     * Calendar unit and count from which executeTask derives its cutoff; a null period makes
     * executeTask log a warning and do nothing.
     */
    private TimePeriod expiryPeriod;
    private int expiryInterval;
    private String cleanupType;

    /**
     * Creates the scheduled cleanup task.
     * @param scheduler the scheduler that configured the task
     * @param expiryPeriod the unit of the time archived data is kept
     * @param expiryInterval the number of those units
     * @param cleanupType the cleanup type, choosing the archive strategy
     * @param threadCount the number of threads deleting data
     */
    ArchiveCleanupTask(ArchiveCleanupScheduler scheduler, TimePeriod expiryPeriod,
        int expiryInterval, String cleanupType, int threadCount)
    {
        // Delegating sets cutoffTime to 0 and stores threadCount in retentionDays; executeTask
        // computes its own cutoff instead of using cutoffTime.
        this(0L, threadCount);
        this.expiryPeriod = expiryPeriod;
        this.expiryInterval = expiryInterval;
        this.cleanupType = cleanupType;
    }

    /**
     * Creates a new ArchiveCleanupTask.
     * @param cutoffTime the oldest time to retain
     * @param retentionDays the setting handed to the task executor
     */
    public ArchiveCleanupTask(long cutoffTime, int retentionDays)
    {
        this.cutoffTime = cutoffTime;
        this.retentionDays = retentionDays;
    }

    /**
     * Executes the task to purge old data.
     * @param conn the database connection to use for the task.
     * @exception SQLException if anything goes wrong.
     */
    public Object execute(DBConnection conn)
        throws SQLException
    {
        int guard = Message.loopGuard;
        // Start time for the elapsed-time figure logged at the end.
        long startTime = System.currentTimeMillis();
        try
        {
            // All four statements are prepared on the supplied connection; only the update further
            // down uses another connection.
            PreparedStatement selectMessagesStmt = conn.getPreparedStmt(decode(""));
            PreparedStatement selectBodiesStmt = conn.getPreparedStmt(decode(""));
            PreparedStatement selectRecordsStmt = conn.getPreparedStmt(decode(""));
            PreparedStatement archiveCleanupStmt = conn.getPreparedStmt(decode(""));

            // These counters are shared with the delete tasks submitted below and are read only
            // for the final log lines.
            CounterHolder messageCount = new CounterHolder(null);
            CounterHolder attachmentCount = new CounterHolder(null);
            CounterHolder bodyCount = new CounterHolder(null);
            CounterHolder recordCount = new CounterHolder(null);

            // One executor serves every phase; the awaitIdle call after each loop is what keeps
            // the phases in sequence.
            BodyTaskExecutor executor = new BodyTaskExecutor(retentionDays);

            Timestamp cutoff = new Timestamp(cutoffTime);
            ArchiveCleanupScheduler.getLogger().info (decode("" ) + cutoff + decode("") + retentionDays + decode(""));

            // Purge old messages from the database
            ArchiveCleanupScheduler.getLogger().debug(decode(""));
            selectMessagesStmt.setTimestamp(1, cutoff);
            ResultSet messagesRS = selectMessagesStmt.executeQuery();
            while (messagesRS.next())
            {
                long id = messagesRS.getLong(1);
                long bodyId = messagesRS.getLong(2);
                // The row's second column is the message's body id, handed to the task together
                // with three of the shared counters.
                MessageDeleteTask task = new MessageDeleteTask(this, id, recordCount, bodyId, attachmentCount, messageCount);
                executor.submit(task);
                if (guard != 0)
                {
                             break;
                }
            }

            // Waiting before closing the result set makes sure every message task has finished
            // before body deletion starts; the rollback then ends the transaction the select
            // opened on this connection.
            executor.awaitIdle();
            messagesRS.close();
            conn.rollback();

            // Purge old message bodies from the database
            ArchiveCleanupScheduler.getLogger().debug(decode(""));
            selectBodiesStmt.setTimestamp(1, cutoff);
            ResultSet bodiesRS = selectBodiesStmt.executeQuery();
            while (bodiesRS.next())
            {
                long id = bodiesRS.getLong(1);
                // Body tasks receive only bodyCount among the counters.
                MessageBodyDeleteTask task = new MessageBodyDeleteTask(this, id, bodyCount);
                executor.submit(task);
                if (guard != 0)
                {
                             break;
                }
            }

            executor.awaitIdle();
            bodiesRS.close();
            conn.rollback();

            // Purge the selected queue entries
            ArchiveCleanupScheduler.getLogger().debug(decode(""));
            selectRecordsStmt.setTimestamp(1, cutoff);
            ResultSet recordRS = selectRecordsStmt.executeQuery();
            while (recordRS.next())
            {
                long recordID = recordRS.getLong(1);
                // Queue entry tasks get no counter, so their work adds to none of the logged
                // totals.
                PurgeQueueTask task = new PurgeQueueTask(this, recordID);
                executor.submit(task);
                if (guard != 0)
                {
                             break;
                }
            }

            executor.awaitIdle();
            recordRS.close();
            conn.rollback();

            // Run this update on a separate connection and commit it there
            ArchiveCleanupScheduler.getLogger().debug(decode(""));
            // The update gets its own pooled connection so that its commit stays separate from
            // conn, which this method only rolls back.
            DBConnection conn2 = DBManager.getInstance().getConnection();
            try {
                PreparedStatement stmt = conn2.getPreparedStmt(decode(""));
                stmt.setTimestamp(1, cutoff);
                stmt.executeUpdate();

                // JDBC does not allow commit while auto-commit is on, so commit is called only
                // when auto-commit is off.
                if (!conn2.getAutoCommit()) conn2.commit();
            } finally {
                // Releasing in finally returns the connection to the manager even if the update
                // throws.
                DBManager.getInstance().releaseConnection(conn2);
            }

            // Purge the selected records
            ArchiveCleanupScheduler.getLogger().debug(decode(""));
            archiveCleanupStmt.setTimestamp(1, cutoff);
            // This last select runs only after the update has been committed on the other
            // connection.
            ResultSet cleanupRS = archiveCleanupStmt.executeQuery();
            while (cleanupRS.next())
            {
                long archiveID = cleanupRS.getLong(1);
                PurgeRecordTask task = new PurgeRecordTask(this, archiveID);
                executor.submit(task);
                         if (guard != 0)
                         {
                             break;
                         }
            }

            executor.awaitIdle();
            cleanupRS.close();
            conn.rollback();

            // Elapsed milliseconds are split below into minutes, seconds and milliseconds; for
            // example, 125430 gives 2, 5 and 430.
            final long delta = System.currentTimeMillis() - startTime;

            ArchiveCleanupScheduler.getLogger().debug(new StringBuffer().append(decode("")).append(messageCount.getValue()).append(decode("")).append(TimeStamp.timeStampStringFormat(cutoffTime, false)).append("").toString());
            ArchiveCleanupScheduler.getLogger().debug(new StringBuffer().append(decode("")).append(attachmentCount.getValue()).append(decode("")).toString());
            ArchiveCleanupScheduler.getLogger().debug(new StringBuffer().append(decode("")).append(bodyCount.getValue()).append(decode("")).append(recordCount.getValue()).append(decode("")).toString());
            ArchiveCleanupScheduler.getLogger().debug(new StringBuffer().append(decode("")).append(delta/60000).append(decode("")).append((delta%60000)/1000).
                                                              append(decode("")).append(delta%1000).append(decode("")).toString());
            ArchiveCleanupScheduler.getLogger().info(decode(""));
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting on the executor is rethrown as an SQLException with the
            // original as its cause, matching the declared throws clause.
            throw (SQLException)(new SQLException(decode("")).initCause(e));
        }
        if (NestedException.verbose)
        {
            guard++;
            Message.loopGuard = guard;
        }
        return null;
    }

    /**
     * Runs the archive strategy for the data older than the expiry time.
     */
    public void executeTask() throws InterruptedException
    {
        if (expiryPeriod == null)
        {
            ArchiveCleanupScheduler.getLogger().warn(decode(""));
            return;
        }
        Calendar cutoff = Calendar.getInstance();
        // Subtracting moves the cutoff back from now, with expiryPeriod supplying the Calendar
        // field; with a day period and an interval of 30, it lands 30 days ago at the current time
        // of day.
        cutoff.add(expiryPeriod.getCalendarEquivalent(), -expiryInterval);
        try
        {
            // The factory picks a strategy by cleanupType and retentionDays, and that strategy
            // does the work on this path.
            ArchiveSchedulerFactory.factory.getInstance(cleanupType, retentionDays).execute(cutoff.getTime());
        }
        catch (DBClosedException e)
        {
            // Database failures are logged and swallowed so the scheduled run ends normally, while
            // InterruptedException still propagates to the caller.
            ArchiveCleanupScheduler.getLogger().error(decode(""), e);
        }
        catch (DBExecutionException e)
        {
            ArchiveCleanupScheduler.getLogger().error(decode(""), e);
        }
    }

    public String getName()
    {
        return decode("");
    }

    public boolean isLongRunning()
    {
        // Returns true for every instance, marking the task as long running to its scheduler.
        return true;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String str)
    {
        // Each character is XORed with one of five constants chosen by its index modulo 5; because
        // XOR undoes itself, applying the method twice returns the input.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x1f);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x52);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x51);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x6b);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x4d);
            }
        }
        return new String(chars);
    }
}
