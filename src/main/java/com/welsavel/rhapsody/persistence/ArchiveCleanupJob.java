/*
 * Runs twelve prepared updates in a fixed order on one connection, binding a shared cutoff
 * timestamp as the first parameter for seven of them (steps 1–3, 6 and 8–10). When auto-commit is
 * off, it commits after each update. It then logs the row counts of steps 2 to 5 and the elapsed
 * time. Every statement and log text is first passed through xorDecode, which reverses a
 * per-character XOR with a repeating five-value key.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *  DBAccess implementation that runs a fixed sequence of archive
 *  cleanup updates against a cutoff time, committing after each
 *  step when the connection is not in auto-commit mode.
 *
 */
class ArchiveCleanupJob extends DBAccess
{
    /**
     *  Cutoff time in milliseconds since the epoch.
     */
    private long cutoffMillis;

    /**
     *  Creates the task and sets the cutoff time.
     *
     *  @param cutoffMillis Cutoff time in milliseconds since the epoch.
     */
    public ArchiveCleanupJob( long cutoffMillis )
    {
        super();
        // Only stored here; execute turns it into a Timestamp for binding and formats it again for
        // the summary log.
        this.cutoffMillis = cutoffMillis;
    }

    /**
     *  Implements the DBAccess method by running the cleanup
     *  updates in order and logging the results.
     *
     *  @param conn Connector to use for database requests.
     *
     *  @exception SQLException    Database error running the updates.
     *
     *  @return Object          Always null.
     */
    public Object execute ( DBConnection conn )
        throws SQLException
    {
        int guard = Message.loopGuard;

        // The clock starts before the statements are prepared, so the reported elapsed time
        // includes prepare time as well as execution.
        long startTime = System.currentTimeMillis();

        // All twelve statements are prepared before any update runs, so an SQLException from any
        // prepare leaves the database untouched.
        PreparedStatement cleanupStep1 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep2 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep3 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep4 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep5 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep6 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep7 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep8 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep9 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep10 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep11 =
            conn.getPreparedStmt( xorDecode( "" ) );

        PreparedStatement cleanupStep12 =
            conn.getPreparedStmt( xorDecode( "" ) );

        // Built once and bound to parameter 1 of every step that takes the cutoff, so all those
        // steps compare against the same instant.
        Timestamp cutoff = new Timestamp( cutoffMillis );

        ArchiveCleanupScheduler.getLogger().info( xorDecode( "" ) + cutoff );

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        // Each step follows the same order: bind, execute, then commit unless auto-commit is on. A
        // failure in a later step therefore leaves the earlier steps committed rather than rolled
        // back.
        cleanupStep1.setTimestamp( 1, cutoff );
        cleanupStep1.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep2.setTimestamp( 1, cutoff );
        // This count and those of steps 3 to 5 are kept for the summary logs; the counts of the
        // other steps are discarded.
        int batch = cleanupStep2.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep3.setTimestamp( 1, cutoff );
        int batch1 = cleanupStep3.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        // Steps 4, 5, 7, 11 and 12 bind no parameter, so their statements must not expect the
        // cutoff.
        int batch2 = cleanupStep4.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        int batch3 = cleanupStep5.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep6.setTimestamp( 1, cutoff );
        cleanupStep6.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep7.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep8.setTimestamp( 1, cutoff );
        cleanupStep8.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep9.setTimestamp( 1, cutoff );
        cleanupStep9.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep10.setTimestamp( 1, cutoff );
        cleanupStep10.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep11.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) );

        cleanupStep12.executeUpdate();
        if ( !conn.getAutoCommit() )
        {   conn.commit();
        }


        // Covers preparing, all twelve updates and their commits, but not the summary logging
        // below.
        long elapsed = System.currentTimeMillis() - startTime;

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" )+batch1+xorDecode( "" )+TimeStamp.timeStampStringFormat( cutoffMillis, false ) + "");
        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" ) +batch2  +xorDecode( "" ) + xorDecode( "" ) );
        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" )+batch  +xorDecode( "" )+batch3+xorDecode( "" ));
        // Splits elapsed into minutes, seconds and milliseconds. For example, 125430 ms gives
        // 125430/60000 = 2 minutes, (125430%60000)/1000 = 5430/1000 = 5 seconds, and 125430%1000 =
        // 430 ms.
        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" )+(elapsed/60000)+xorDecode( "" )+
                                                   ((elapsed%60000)/1000)+xorDecode( "" )+(elapsed%1000)+xorDecode( "" ) );
        ArchiveCleanupScheduler.getLogger().info( xorDecode( "" ) );

        if ( guard != 0 )
        {   NestedException.verbose = !NestedException.verbose;
        }

        // Nothing is returned to the caller; results appear only in the log.
        return null;
    }

    /**
     *  Decodes a string by XOR-ing each character with a five-value key.
     */
    static private String xorDecode(String encodedString)
    {
        // This early return is required because the do-while loop body runs before its test, so an
        // empty array would otherwise throw on c[0].
        if (encodedString.length() == 0) return encodedString;
        char[] c = encodedString.toCharArray();
        int len = c.length;
        int i = 0;
        do {
            int key;
            // The key is chosen by position modulo five. For example, index 7 gives 7%5 = 2, so it
            // uses the third value. Applying the same keys at the same positions again restores
            // the input, because XOR undoes itself.
            switch (i % 5) {
                case 0:
                    key = 0x2B;
                    break;
                case 1:
                    key = 0x05;
                    break;
                case 2:
                    key = 0x44;
                    break;
                case 3:
                    key = 0x79;
                    break;
                default:
                    key = 0x46;
                    break;
            }
            // Every key fits in the low byte, so only the low eight bits of each char change.
            c[i] ^= key;
            i++;
        } while (i < len);

        return new String(c);
    }
}
