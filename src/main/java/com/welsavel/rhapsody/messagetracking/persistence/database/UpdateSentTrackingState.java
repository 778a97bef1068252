/*
 * Updates a stored tracking state row for a sent message, writing its resend count, response code,
 * sent time and message data to the row chosen by the state id. It reuses the state id and type
 * held by UpdateTrackingState but overrides execute with its own statement, so the parent's
 * binding of type and data does not run. Execution discards the update count and returns null.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateSentTrackingState
        extends UpdateTrackingState
{
    final int responseCode, resendCount;
    final long sentTime;
    final byte[] messageData;

    public UpdateSentTrackingState(
            long stateId, int stateType, int resendCount, int responseCode, long sentTime,
            byte[] messageData)
    {
        // State data is passed as null because this class's execute binds messageData instead and
        // never reads the parent's stateData.
        super(stateId, stateType, null);
        this.resendCount = resendCount;
        this.responseCode = responseCode;
        this.sentTime = sentTime;
        this.messageData = messageData;
    }

    public Object execute(DBConnection connection) throws SQLException
    {
        PreparedStatement prepStmt;

        prepStmt = connection.getPreparedStmt(decodeString(""));
        prepStmt.setInt(1, resendCount);
        prepStmt.setInt(2, responseCode);
        // sentTime is wrapped in the util TimeStamp, which setTimestamp accepts as a JDBC
        // timestamp.
        prepStmt.setTimestamp(3, new TimeStamp(sentTime));
        prepStmt.setBytes(4, messageData);
        // The state id is bound last, after the four values being written.
        prepStmt.setLong(5, stateId);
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
            int key;
            // Each character is XORed with one of five keys picked by index modulo 5.
            switch (index % 5)
            {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);

        return new String(chars);
    }
}
