/*
 * Looks up one counter's stored value by the name in key and returns it as a LongWrapper, or a
 * LongWrapper of 0 when no row matches.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.LongWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class
RecoverCountAccess
    extends DBAccess
{
    /**
     * Must be set before each execution; DBCountPersistence sets it while holding its lock.
     */
    String key;

    private
    RecoverCountAccess()
    {
    }

    RecoverCountAccess(CountAccessTag tag)
    {
        this();
    }

    public Object
    execute(DBConnection conn)
        throws SQLException
    {
        LongWrapper wrapper = new LongWrapper(0);
        PreparedStatement stmt = conn.getPreparedStmt(unscramble(""));
        stmt.setString(1, key);
        ResultSet rs = stmt.executeQuery();
        // Only the first column of the first row is read; any further rows are ignored.
        if(rs.next() == true)
        {
           wrapper = new LongWrapper(rs.getLong(1));
        }
        rs.close();
        return wrapper;
    }

    private static String unscramble(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 0x48; break;
                case 1: key = 0x11; break;
                case 2: key = 0x3b; break;
                case 3: key = 0x72; break;
                default: key = 0x63; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
   
        return new String(chars);
    }
}
