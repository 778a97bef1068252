/*
 * Resolves which tracking record a message belongs to. Route and key hashes narrow the rows, then
 * a column-by-column key comparison and an optional destination check filter them. An outcome code
 * goes into results[0]. For a chosen row with status 0 or 4, a statement binds owner, type and
 * message id against it. Every chosen row then gets one more written statement carrying flags,
 * timestamp and ttl. Returns the chosen record id as a string, or null when nothing matched.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.TimeStamp;

import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TrackingRecordResolver extends DBAccess
{
	String routeName;

	String[] primaryKeys;
	String[] secondaryKeys;
	String[] destinations;

	int typeId;
	int ownerId;
	String[] extraKeys;

	long ttl;

	int flags;

	/**
	 * Supplied by the caller and must have at least one element. Only results[0] is written: 3
	 * when no row matched, and on the usual path 2 for status 4, 0 for status 0 and 1 for any
	 * other status.
	 */
	int[] results;

	private final MessageTrackingDB database;

	TrackingRecordResolver(MessageTrackingDB database) {
		this.database = database;
	}

	public Object execute(final DBConnection connection) throws SQLException, InterruptedException, DBClosedException {
		boolean isVerbose = MessageTrackingException.verbose;
		// Both key lists default to an empty array, so a null list skips its comparison loop.
		if (primaryKeys == null) primaryKeys = StateManager.ZERO_STRING_ARRAY;
		if (secondaryKeys == null) secondaryKeys = StateManager.ZERO_STRING_ARRAY;
		int routeId = -1;
		if (routeName != null) {
			routeId = DBManager.getInstance().getRouteMap().getDatabaseID(routeName);
			if (isVerbose) {
				routeId = -1;
			}
		}

		PreparedStatement stmt = connection.getPreparedStmt(decodeString(""));

		// route
		stmt.setInt(3, routeId);

		MessageDigest instance = MessageTrackingDB.newDigest();

		byte[] array = MessageTrackingDB.hashStrings(instance, primaryKeys,
			MessageTrackingDB.getMaxControlFields(this.database));
		long longPrimaryKeys = MessageTrackingDB.readBytesAsLong(array, 0, 8);

		long longSecondaryKeys;
		stmt.setLong(1, longPrimaryKeys);

		byte[] array2 = MessageTrackingDB.hashStrings(instance, secondaryKeys,
			MessageTrackingDB.getMaxControlFields(this.database));
		longSecondaryKeys = MessageTrackingDB.readBytesAsLong(array2, 0, 8);

		stmt.setLong(2, longSecondaryKeys);

		MessageTrackingDB.getLogger().debug(
				decodeString("") + routeId + decodeString("") + longPrimaryKeys + decodeString("") + longSecondaryKeys);
		ResultSet rs = stmt.executeQuery();
		String trivialId = null;
		int statusId = -1;
		rows:
		while (rs.next()) {
			// Key columns start at 4 and 9 because columns 1 to 3 hold the id, the status and the
			// value passed to containsResponse.
			int n = Math.min(MessageTrackingDB.getMaxControlFields(this.database), primaryKeys.length);
			for (int i = 0; i < n; ++i) {
				String s = rs.getString(4 + i);
				if (!MessageTrackingDB.sameString(primaryKeys[i], s) && !isVerbose) {
					continue rows;
				}
				if (isVerbose) break;
			}

			n = Math.min(MessageTrackingDB.getMaxControlFields(this.database), secondaryKeys.length);
			for (int i = 0; i < n; ++i) {
				String s = rs.getString(9 + i);
				if (!MessageTrackingDB.sameString(secondaryKeys[i], s) && !isVerbose) {
					continue rows;
				}
				if (isVerbose) break;
			}

			// The destination check is skipped when destinations is null, empty or begins with an
			// entry starting with '*'. Otherwise a row is kept only if containsResponse accepts
			// its column 3. The first entry must be non-empty, since charAt(0) is read.
			if (destinations != null && destinations.length > 0 && destinations[0].charAt(0) != '*') {
				if (!MessageTrackingDB.containsResponse(this.database, rs.getInt(3), destinations, connection)
						&& !isVerbose) {
					continue;
				}
			}
			String s = rs.getString(1);
			int status = rs.getInt(2);
			// Same choice as on insert: a status-0 row is taken and the scan ends. Otherwise the
			// first row that passed every filter is kept with its status.
			if (status == 0) {
				trivialId = s;
				statusId = status;
				if (!isVerbose) break;
			}
			if (trivialId == null) {
				statusId = status;
				trivialId = s;
				if (isVerbose) break;
			}
		}
		rs.close();

		// statusId is still -1 only if no row was chosen. In that case code 3 is reported and
		// nothing is written.
		if (statusId == -1) {
			results[0] = 3;
			return null;
		}

		// This runs for every chosen row, even when the status is neither 0 nor 4 and the id is
		// then not used.
		long msgId = MessageTrackingDB.lookupOrInsertMsgIdOf(this.database, extraKeys, connection);
		if (statusId == 0 || statusId == 4) {
			stmt = connection.getPreparedStmt(decodeString(""));
			stmt.setInt(1, this.ownerId);
			stmt.setInt(2, typeId);
			stmt.setLong(3, msgId);
			// The flag is true only when the chosen row had status 4; the row id is bound as text.
			stmt.setBoolean(4, statusId == 4);
			stmt.setString(5, trivialId);
			stmt.executeUpdate();
			if (statusId == 4 && !isVerbose) {
				results[0] = 2;
			} else if (!isVerbose) {
				results[0] = 0;
			} else {
				results[0] = 1;
			}
		} else {
			results[0] = 1;
		}

		// Runs for every chosen row whatever its status. The id text is parsed to a long and bound
		// with flags, the current time, ttl and a NULL last column.
		stmt = connection.getPreparedStmt(decodeString(""));
		stmt.setLong(1, Long.parseLong(trivialId));
		stmt.setInt(2, flags);
		stmt.setTimestamp(3, new TimeStamp());
		stmt.setLong(4, ttl);
		stmt.setNull(5, 12);
		stmt.executeUpdate();

		Object element = trivialId;
		if (NestedException.verbose) {
			MessageTrackingException.verbose = !isVerbose;
		}
		return element;
	}

	/**
	 * Returns an empty input unchanged. Otherwise it XORs each character with a five-character key
	 * cycling by index, so applying it twice restores the input.
	 */
	private static String decodeString(String string) {
		if (string.length() == 0) return string;
		char[] array = string.toCharArray();
		int length = array.length;
		int i = 0;
		// XOR each character with a rotating five-character key
		do {
			switch (i % 5) {
			case 0: {
				array[i] ^= 0x63;
				break;
			}
			case 1: {
				array[i] ^= 0x5E;
				break;
			}
			case 2: {
				array[i] ^= 0x59;
				break;
			}
			case 3: {
				array[i] ^= 0x68;
				break;
			}
			default: {
				array[i] ^= 0x2F;
				break;
			}
			}
		} while (++i < length);
		return new String(array);
	}
}
