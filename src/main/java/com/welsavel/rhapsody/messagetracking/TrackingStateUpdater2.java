/*
 * Records a state change for one message. The first statement always binds the message id, state,
 * a timestamp, the parent id text and the info. For states 0, 1 and 2, exactly one follow-up
 * statement on the usual path binds the same timestamp, the parent id and the message id. Other
 * states stop after the first statement. The caller sets the four fields before execute, which
 * always returns null.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class TrackingStateUpdater2 extends DBAccess
{
	/**
	 * Must parse as a long, or execute throws before the first statement runs.
	 */
	String messageIdText;
	int state;
	String parentIdText;
	String info;


	public Object execute(final DBConnection connection) throws SQLException {
		boolean isVerbose = MessageTrackingException.verbose;
		// One timestamp is shared by both statements, so they record the same instant.
		TimeStamp timeStamp = new TimeStamp();
		PreparedStatement stmt = connection.getPreparedStmt(decodeString(""));
		long messageId = Long.parseLong(messageIdText);
		stmt.setLong(1, messageId);
		stmt.setInt(2, state);
		stmt.setTimestamp(3, timeStamp);
		stmt.setString(4, parentIdText);
		stmt.setString(5, info);
		stmt.executeUpdate();
		// For states 0, 1 and 2, parentIdText must parse as a long because each follow-up binds it
		// as one. Other states pass it only as a string, so it may be null there.
		if (state != 0) {
			if (state == 1) {
				stmt = connection.getPreparedStmt(decodeString(""));
				stmt.setTimestamp(1, timeStamp);
				stmt.setLong(2, Long.parseLong(parentIdText));
				stmt.setLong(3, messageId);
				stmt.executeUpdate();
				if (!isVerbose) {
					return null;
				}
			}
			if (state == 2) {
				stmt = connection.getPreparedStmt(decodeString(""));
				stmt.setTimestamp(1, timeStamp);
				stmt.setLong(2, Long.parseLong(parentIdText));
				stmt.setLong(3, messageId);
				stmt.executeUpdate();
			}
		} else {
			stmt = connection.getPreparedStmt(decodeString(""));
			stmt.setTimestamp(1, timeStamp);
			stmt.setLong(2, Long.parseLong(parentIdText));
			stmt.setLong(3, messageId);
			stmt.executeUpdate();
			if (!isVerbose) return null;
		}
		return null;
	}

	private static String decodeString(String string) {
		if (string.length() == 0) return string;
		char[] array = string.toCharArray();
		int length = array.length;
		int i = 0;
		// XOR each character with a rotating five-character key
		do {
			switch (i % 5) {
			case 0: {
				array[i] ^= 0x3;
				break;
			}
			case 1: {
				array[i] ^= 'H';
				break;
			}
			case 2: {
				array[i] ^= '\t';
				break;
			}
			case 3: {
				array[i] ^= '\t';
				break;
			}
			default: {
				array[i] ^= ':';
				break;
			}
			}
		} while (++i < length);
		return new String(array);
	}
}
