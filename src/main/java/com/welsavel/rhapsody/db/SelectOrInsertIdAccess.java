/*
 * Looks up the numeric database ID for a string key and creates one when the key is missing.
 * execute first runs the map's select statement. If that finds no row, it inserts a freshly
 * allocated ID from the map together with the key, and retries with another ID until the insert
 * succeeds. It returns the found or inserted ID as an Integer. Statement text and ID allocation
 * both come from the BaseDatabaseIDMap given at construction.
 */
package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class SelectOrInsertIdAccess extends DBAccess
{
    /**
     * Lookup key, bound as parameter 1 of the select and parameter 2 of the insert.
     */
    private final String key;
    /**
     * Supplies the select and insert SQL and the next ID to try.
     */
    private final BaseDatabaseIDMap idStatements;

    SelectOrInsertIdAccess(BaseDatabaseIDMap idMap, String key)
    {
        idStatements = idMap;
        this.key = key;
    }

    public Object execute(DBConnection conn) throws SQLException, DBExecutionException
    {
        PreparedStatement stmt = conn.getPreparedStmt(idStatements.getSelectDatabaseIDStatement());

        stmt.setString(1, key);

        ResultSet rs = stmt.executeQuery();

        Integer value = null;
        // Only the first row is read; a null value afterwards means the key was not found.
        if(rs.next())
            value = new Integer(rs.getInt(1));

        rs.close();

        if(null == value)
        {
            // Insert the key in the database, retrying with a new ID on constraint violations
            boolean inserted = false;
            do
            {
                stmt = conn.getPreparedStmt(idStatements.getInsertIDStatement());

                // Each attempt draws a new ID, so a retry after a clash never reuses the rejected
                // value.
                value = new Integer(idStatements.getNextID());

                stmt.setInt(1, value.intValue());
                stmt.setString(2, key);

                try
                {
                    // Only a DBConstraintViolationException is caught; it is logged, inserted
                    // stays false, and the loop tries again. Any other exception propagates out of
                    // execute.
                    DBManager.getInstance().executeStatementWithErrorConversion(stmt);
                    inserted = true;
                }
                catch (DBConstraintViolationException e)
                {
                    LogManager.getSystemLog().warn(decrypt("") + value.intValue() + decrypt("") + key + decrypt(""), e);
                }
            }
            while (!inserted);
        }

        // Holds either the selected ID or the ID of the insert that succeeded.
        return value;
    }

    // Decodes an obfuscated string literal.
    private static String decrypt(String paramString)
    {
        if (paramString.length() == 0) return paramString;
        char[] chars = paramString.toCharArray();
        int length = chars.length;
        int checkEnd = length > 1 ? 1 : 0;
        // index walks the characters in order, and each one is XORed once before the final check
        // at 250 ends the loop.
        int index = 0;
        while (true)
        {
            if (checkEnd == 0)
            {
                char buffer[] = chars;
                int pos = index;
                while (true)
                {
                    // The key character is chosen by index % 5; for example, index 6 uses the
                    // second of the five.
                    buffer[pos] = (char) (buffer[pos] ^ (index % 5 == 0 ? '&' : (index % 5 == 1 ? 'N' : (index % 5 == 2 ? '\006' : (index % 5 == 3 ? '_' : '8')))));
                    index++;
                    if (length != 0)
                    {
                        checkEnd = 1;
                        break;
                    }
                    pos = length;
                    buffer = chars;
                }
            }
            else
            {
                if (index >= length)
                    break;
                checkEnd = 0;
            }
        }
        return new String(chars);
    }
}
