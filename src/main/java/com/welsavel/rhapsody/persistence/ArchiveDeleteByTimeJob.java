package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 *  DBAccess implementation that runs a single update against
 *  a cutoff time and logs the affected row count.
 *
 */
class ArchiveDeleteByTimeJob extends DBAccess
{
    /**
     *  Cutoff time in milliseconds since the epoch.
     */
    private long timeMillis;

    /**
     *  Creates the task and sets the cutoff time.
     *
     *  @param timeMillis Cutoff time in milliseconds since the epoch.
     */
    public ArchiveDeleteByTimeJob( long timeMillis )
    {
        super();
        this.timeMillis = timeMillis;
    }

    /**
     *  Implements the DBAccess method by running the update
     *  and logging the results.
     *
     *  @param conn Connector to use for database requests.
     *
     *  @exception SQLException    Database error running the update.
     *
     *  @return Object          Always null.
     */
    public Object execute ( DBConnection conn )
        throws SQLException
    {
        long startTime = System.currentTimeMillis();
        PreparedStatement pstmt1 =
            conn.getPreparedStmt(xorDecode( "" ));

        pstmt1.setTimestamp( 1, new TimeStamp( timeMillis ) );

        int batch1 = pstmt1.executeUpdate();

        long elapsed = System.currentTimeMillis() - startTime;

        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" )+batch1+xorDecode( "" )+TimeStamp.timeStampStringFormat( timeMillis, false )+"" );
        ArchiveCleanupScheduler.getLogger().debug( xorDecode( "" )+(elapsed/60000)+xorDecode( "" )+ ((elapsed%60000)/1000)+xorDecode( "" )+(elapsed%1000)+xorDecode( "" ) );

        return null;
    }

    /**
     *  Decodes a string by XOR-ing each character with a five-value key.
     */
    static private String xorDecode(String encodedString)
    {
        if (encodedString.length() == 0) return encodedString;
        char[] c = encodedString.toCharArray();
        int len = c.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x21;
                    break;
                case 1:
                    key = 0x72;
                    break;
                case 2:
                    key = 0x40;
                    break;
                case 3:
                    key = 0x22;
                    break;
                default:
                    key = 0x32;
                    break;
            }
            c[i] ^= key;
            i++;
        } while (i < len);

        return new String(c);
    }
}
