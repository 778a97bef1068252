/*
 * Runs inside the DB access executor on behalf of
 * DefaultTrackingStateRestorer.restoreTrackingState. One prepared query yields a row per persisted
 * sent tracking state, and each row becomes a resend request to the restorer's MessageResender.
 * For each row, the communication point database ID is mapped to its real ID, the connection ID is
 * read from the stored sent-state bytes, and the tracked message is resent. A parse failure or
 * ResendException is logged through the restorer's logger and display name holder, and processing
 * continues with the next row. The result set is closed in a finally block whether the loop
 * completes or throws.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.messagetracking.ResendException;
import com.welsavel.rhapsody.messagetracking.persistence.database.SentStateDataHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.SentStateParamInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the persisted sent tracking states and resends their messages.
 * 
 */
class SentMessageResendAccess extends DBAccess {
	/**
	 * All collaborators are read through this restorer's static getters rather than held as fields
	 * here.
	 */
	private final DefaultTrackingStateRestorer restorer;
	
	/**
	 * @param restorer  the tracking restorer
	 */
    SentMessageResendAccess(DefaultTrackingStateRestorer restorer) {
    	this.restorer = restorer;
	}

    /**
	 * Resends the messages of all persisted sent tracking states.
	 * 
	 * @param connection        the database connection
	 * @return always null
	 * @throws SQLException             if SQL fails
	 * @throws IOException              if IO fails
	 * @throws DBExecutionException     if DB fails
	 * @throws InterruptedException 
	 */
    public Object execute(DBConnection connection)
            throws SQLException, IOException, DBExecutionException, InterruptedException, DBClosedException {

        String sql = decodeString(""); 

        PreparedStatement stmt = connection.getPreparedStmt(sql);

        ResultSet rs = stmt.executeQuery();

        try {
            while (rs.next()) {
                // Columns are read by position: tracking ID, original message ID and communication
                // point database ID, followed by a timestamp that is read but not used.
                long trackingId = rs.getLong(1);
                long originalMsgId = rs.getLong(2);
                int commPointId = rs.getInt(3);
                rs.getTimestamp(4);

                // The integer database ID is converted to the real communication point ID, which
                // both the resender and the failure log use.
                String commPointRealId = DefaultTrackingStateRestorer.getDatabaseIDMap(restorer).getRealID(commPointId);
                // Unlike the first four columns, the state bytes are read by column label.
                byte[] stateData = rs.getBytes(decodeString(""));

                // This stays null if the state data cannot be parsed, and the message is then
                // still resent with a null connection ID.
                String connectionId = null;

                try {
                    // Read the connection ID from the sent state data.
                    SentStateDataHandler stateHandler = new SentStateDataHandler();
                    // The cast assumes the stored bytes describe a sent state, which the handler
                    // parses into parameter info.
                    SentStateParamInfo stateInfo = (SentStateParamInfo) stateHandler.getStateDataParamInfo(stateData);

                    connectionId = stateInfo.getConnectionId();

                }catch(DBException e) {
                    // A parse failure is logged but does not skip the resend that follows.
                    logResendFailure(trackingId, originalMsgId, commPointRealId, e);

                }

                // A ResendException is logged and the loop moves to the next row. A
                // DBClosedException is logged and ends the loop while the shared flag is false.
                try {
                    DefaultTrackingStateRestorer.getMessageResender(restorer).resendTrackedMessage(trackingId,
                            originalMsgId, commPointRealId, connectionId);

                } catch (ResendException e) {
                    logResendFailure(trackingId, originalMsgId, commPointRealId, e);

                } catch (DBClosedException e) {
                    logResendFailure(trackingId, originalMsgId, commPointRealId, e);

                	if (!TrackingPersistenceException.enabled) break;
                }
            }

            // The caller ignores this value.
            return null;

        } finally {
            try {
                // Close errors are swallowed so they cannot replace an exception already thrown
                // from the loop.
                rs.close();
            } catch (SQLException e) {
                // ignore exceptions on close
            }
        }
    }

    /**
     * Builds an error message from both IDs and the display name of the communication point, and
     * passes the exception to the logger as the cause.
     */
    private void logResendFailure(long trackingId, long originalMsgId, String commPointId, Exception e) {
    	DefaultTrackingStateRestorer.getLogger(restorer).error(decodeString("")
                + trackingId + decodeString("") +
                originalMsgId + decodeString("") +
                DefaultTrackingStateRestorer.getDisplayNameHolder(restorer).displayName(commPointId) + decodeString(""), e);
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String ret) {
        // Empty input returns immediately; otherwise each character is XORed with a key chosen by
        // its index modulo 5, so index 6 uses the second key.
        if (ret.length() == 0) return ret;
        char[] retchars = ret.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 59;
                    break;
            }
            retchars[i] = (char) (retchars[i] ^ key);
            i++;
        } while (i < retchars.length);
        return new String(retchars);
    }
}
