/*
 * Rewrites the type and serialised data of one stored tracking state, found by its state id, when
 * execute is run on a database connection. The three values are fixed at construction and bound in
 * the order type, data, id. The update count is discarded and null is returned. The fields are
 * package-visible so that a subclass such as UpdateSentTrackingState can reuse the state id with a
 * statement of its own.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateTrackingState
        extends DBAccess
{
    final long stateId;
    final int stateType;
    final byte[] stateData;

    public UpdateTrackingState(long stateId, int stateType, byte[] stateData)
    {
        this.stateId = stateId;
        this.stateType = stateType;
        this.stateData = stateData;
    }

    public Object execute(DBConnection connection) throws SQLException
    {
        PreparedStatement prepStmt;

        prepStmt = connection.getPreparedStmt(decodeString(""));
        prepStmt.setInt(1, stateType);
        prepStmt.setBytes(2, stateData);
        prepStmt.setLong(3, stateId);
        prepStmt.executeUpdate();

        return null;
    }

    /**
     Decodes an XOR-encoded string literal.
     */
    private static String decodeString(String encoded)
    {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;

        do
        {
            // Cycles through five keys by index modulo 5. A seven-character string uses the keys
            // for positions 0 to 4, then those for 0 and 1 again.
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);

        return new String(chars);
    }
}
