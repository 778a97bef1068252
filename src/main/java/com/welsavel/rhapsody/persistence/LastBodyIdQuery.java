package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This query determines the last message body ID in the persistent store.
 */
class LastBodyIdQuery extends DBAccess
{
    private final DBMessageStore store;

    LastBodyIdQuery(DBMessageStore s)
    {
        this.store = s;
    }

    /**
     * Executes the task to determine that last message body id in the database.
     * @param conn the database connection to use.
     * @exception SQLException if anything goes wrong.
     * @return null
     */
    public Object execute(DBConnection conn)
        throws SQLException
    {
        ResultSet rs = conn.executeQuery(decode(""));
        if (rs.next())
        {
            synchronized (DBMessageStore.getLock(store))
            {
                store.lastBodyID = rs.getLong(1);
            }
        }
        rs.close();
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
                    chars[i] = (char)(chars[i] ^ 0x57);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x7b);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x3c);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x20);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x54);
            }
        }
        return new String(chars);
    }
}
