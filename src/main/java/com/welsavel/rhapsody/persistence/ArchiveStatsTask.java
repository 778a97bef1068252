/*
 * Scheduled task that reads the last archive-stats time from the database, adds one hour, and
 * records that time as the next stats update, with both steps run through the shared DBManager. A
 * closed database or an execution failure is logged against the owning scheduler and swallowed, so
 * executeTask returns normally; InterruptedException still propagates. The task reports itself as
 * long running.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.schedule.ScheduledTask;

import java.util.Calendar;

class ArchiveStatsTask implements ScheduledTask
{
    /**
     * The scheduler is passed to both database jobs and is used to pick the logger.
     */
    private final ArchiveStatsScheduler archiveStatsScheduler;
    
    ArchiveStatsTask(ArchiveStatsScheduler statsScheduler)
    {
        this.archiveStatsScheduler = statsScheduler;    
    }
    
    
    
    /* ================================================================
     * ScheduledTask Interface
     * ================================================================ */

    
    /**
     * Looks up the last archive stats run time in the DB and schedules the 
     * next archive stats update an hour after that time.
     */
    public void executeTask()
    throws InterruptedException
    {
        
        try 
        {
            LastArchiveTimeQuery laq = new LastArchiveTimeQuery(archiveStatsScheduler);
            // The result is cast to Calendar; a null result would throw NullPointerException at
            // the add below.
            Calendar nextStatsRun = (Calendar)DBManager.getInstance().executeDBAccess(laq);
            // Add on an hour and schedule the next run :
            nextStatsRun.add(Calendar.HOUR, 1);
            // The Calendar from the query, now one hour later, is the time written.
            scheduleNextRun(nextStatsRun);
        } 
        catch (DBClosedException dbce) 
        {
            // Failures from either the query or the update land here, so no next run is recorded
            // for this attempt.
            ArchiveStatsScheduler.getLogger(archiveStatsScheduler).error(decode(""), dbce);
        } 
        catch (DBExecutionException dbee) 
        {
            ArchiveStatsScheduler.getLogger(archiveStatsScheduler).error(decode(""), dbee);
        }
    }

    
    /**
     * Package-private and throwing, so other callers can set a specific time and handle the
     * failures themselves.
     */
    void scheduleNextRun(Calendar updateTime) 
    throws DBClosedException, DBExecutionException, InterruptedException
    {
        ArchiveStatsUpdate asu = new ArchiveStatsUpdate(archiveStatsScheduler, updateTime);
        DBManager.getInstance().executeDBAccess(asu);
    }
    
    
    public String getName()
    {
        return decode("");
    }


    public boolean isLongRunning()
    {
        // Always true for this task.
        return true;
    }

    /**
     * Decodes an encoded string literal.
     */
    private static String decode(String s)
    {
        // Same scheme as the factory's decode but with its own five keys: an empty string returns
        // at once, and otherwise each character is XORed with the key for its position modulo
        // five.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
