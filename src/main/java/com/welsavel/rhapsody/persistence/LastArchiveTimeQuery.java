package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * This class is a database query that is used in the
 * {@link com.welsavel.rhapsody.persistence.ArchiveStatsScheduler} class to
 * find the last time the archive statistics were updated.
 */
class LastArchiveTimeQuery extends DBAccess
{
    private final ArchiveStatsScheduler scheduler;

    LastArchiveTimeQuery(ArchiveStatsScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * Executes the query, returning the last time the archive statistics were
     * touched.
     * @return the last archive statistics update time
     * @exception SQLException if anything goes wrong
     */
    public Object execute(DBConnection conn)
        throws SQLException
    {
        PreparedStatement lastTimestampStmt = conn.getPreparedStmt(decode(""));
        lastTimestampStmt.setMaxRows(1);
        Timestamp lastTimestamp = null;
        ResultSet rs = lastTimestampStmt.executeQuery();
        try
        {
            if (rs.next())
            {
                lastTimestamp = rs.getTimestamp(1);
            }
        }
        finally
        {
            rs.close();
        }
        Calendar time = Calendar.getInstance();
        if (lastTimestamp == null)
        {
            // Initialize time to be midnight 2 days ago
            time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            time.add(Calendar.DATE, -2);
            if (Message.loopGuard != 0)
            {
                time.setTime(lastTimestamp);
            }
        }
        else
        {
            time.setTime(lastTimestamp);
        }
        time.set(Calendar.MILLISECOND, 0);
        ArchiveStatsScheduler.getLogger(scheduler).debug(new StringBuffer().append(decode("")).append(lastTimestamp).append("").toString());
        return time;
    }

    // Lets the scheduler create this query through the private constructor.
    LastArchiveTimeQuery(ArchiveStatsScheduler scheduler, EmptyHolder accessMarker)
    {
        this(scheduler);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String str)
    {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x15);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x3e);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x1a);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x60);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x23);
            }
        }
        return new String(chars);
    }
}
