package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * This class is used by
 * {@link com.welsavel.rhapsody.persistence.ArchiveStatsScheduler} to update
 * the archive statistics.
 */
class ArchiveStatsUpdate extends DBAccess
{
    private Calendar statsDate;
    private final ArchiveStatsScheduler scheduler;

    /**
     * Creates a new ArchiveStatsUpdate.
     * @param s  the ArchiveStatsScheduler that is running this update
     * @param c  the start time of the update
     */
    public ArchiveStatsUpdate(ArchiveStatsScheduler s, Calendar c)
    {
        scheduler = s;
        statsDate = c;
    }

    /**
     * Executes this task on the specified database connection.
     * @param conn   the database connection
     * @return null
     * @exception SQLException if anything goes wrong
     */
    public Object execute(DBConnection conn)
        throws SQLException
    {
        long startTime = System.currentTimeMillis();

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(statsDate.getTimeInMillis());
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        end.add(Calendar.HOUR, -1); // End of the previous full hour
        if (end.getTimeInMillis() < start.getTimeInMillis()) return null;
        PreparedStatement loadStatsStmt = conn.getPreparedStmt(decode(""));
        loadStatsStmt.setTimestamp(1, new TimeStamp(start.getTime().getTime()));
        loadStatsStmt.setTimestamp(2, new TimeStamp(end.getTime().getTime()));
        loadStatsStmt.execute();
        long delta = System.currentTimeMillis() - startTime;
        ArchiveStatsScheduler.getLogger(scheduler).debug(new StringBuffer().append(decode("")).append(delta / 60000).append(decode("")).
                                             append((delta % 60000) / 1000).append(decode("")).append(delta % 1000).
                                             append(decode("")).toString());
        return null;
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
                    chars[i] = (char)(chars[i] ^ 0x42);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x16);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x2e);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x1a);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x2c);
            }
        }
        return new String(chars);
    }
}
