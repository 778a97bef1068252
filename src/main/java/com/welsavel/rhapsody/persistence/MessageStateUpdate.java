/*
 * Writes the state of one message to the database with a single prepared statement. The
 * constructor captures the message id, a timestamp in epoch milliseconds and a body id, and
 * execute binds them in that order as parameters 1 to 3 on the supplied connection.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This task is executed to update the state fields on a single message.
 */
class MessageStateUpdate extends DBAccess
{
    private final long messageId;
    /**
     * Epoch milliseconds, wrapped in a TimeStamp only when execute binds it.
     */
    private final long timestamp;
    private final long bodyId;
    private final DBMessageStore store;

    MessageStateUpdate(DBMessageStore store, long messageId, long timestamp,
                       long bodyId)
    {
        this.store = store;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.bodyId = bodyId;
    }

    /**
     * Executes the message state update.
     * @param conn the database connection to use.
     * @exception SQLException if anything goes wrong.
     * @return null
     */
    public Object execute(DBConnection conn)
        throws SQLException
    {
        PreparedStatement updateStmt = conn.getPreparedStmt(decode(""));
        // Parameter positions must match the placeholders of the prepared statement; swapping the
        // id and body id would update a different row or the wrong column.
        updateStmt.setLong(1, messageId);
        updateStmt.setTimestamp(2, new TimeStamp(timestamp));
        updateStmt.setLong(3, bodyId);
        // The result of execute is ignored, so an update that matches no row still returns
        // normally.
        updateStmt.execute();
        return null;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String str)
    {
        // Each character is XORed with one of five constants chosen by its index modulo 5, so
        // applying the method twice returns the input.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x7);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x41);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x78);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x6a);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x7c);
            }
        }
        return new String(chars);
    }
}
