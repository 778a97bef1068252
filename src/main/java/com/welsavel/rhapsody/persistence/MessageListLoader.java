package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBClosedException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is used to load all the messages into a specific List from the
 * database given a particular queue identifier.
 */
class MessageListLoader extends DBAccess
{
    private final int queueId;
    private final List messages;
    private final DBMessageStore store;

    MessageListLoader(DBMessageStore s, int queue, List messages)
    {
        this.store = s;
        this.queueId = queue;
        this.messages = messages;
    }

    /**
     * Retrieves all the messages associated with a given queue from the
     * database and adds them to the specified List.
     * @param conn the database connection to use.
     * @return null
     * @exception SQLException if anything goes wrong.
     * @exception DBClosedException if the database connection is lost
     */
    public final Object execute(DBConnection conn)
        throws SQLException, DBClosedException
    {
        PreparedStatement stmt = conn.getPreparedStmt(
          decode(""));
        stmt.setInt(1, queueId);
        ResultSet rs = stmt.executeQuery();
        try
        {
            while (rs.next())
            {
                try
                {
                    Message msg = DBMessageStore.readMessage(store, rs);
                    messages.add(msg);
                }
                catch (IOException e)
                {
                    // Skip rows that cannot be read
                    if (Message.loopGuard != 0)
                             break;
                }
            }
        }
        finally
        {
            try {rs.close();} catch (SQLException e) {}
        }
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
                    chars[i] = (char)(chars[i] ^ 0x3a);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x1b);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x44);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x4f);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x6b);
            }
        }
        return new String(chars);
    }
}
