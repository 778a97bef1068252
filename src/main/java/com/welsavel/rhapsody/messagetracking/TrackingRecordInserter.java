/*
 * Finds or creates a tracking record for a route, type and two key lists. The caller fills the
 * package fields and then calls execute with a connection. Each key list is hashed through a
 * MessageTrackingDB digest, and the first 8 bytes of each hash go into the lookup query. Matching
 * rows are checked column by column against the actual keys. A row with status 0 is reused as it
 * is. If there is none, a new row is written with a fresh id, and when a parent is given, two more
 * statements record the child against that parent.
 */
package com.welsavel.rhapsody.messagetracking;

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

class TrackingRecordInserter extends DBAccess
{
	private final MessageTrackingDB database;
	/**
	 * When there is no parent id, this makes execute stop at the first row that matches every key,
	 * whatever its status. It stores that row's id in resultId and returns null instead of a Long.
	 */
	boolean createIfMissing;

	String routeName;
	String parentIdText;
	String[] primaryKeys;
	String[] secondaryKeys;
	String typeCode;

	/**
	 * Set only on the createIfMissing early-return path; on every other path it keeps its previous
	 * value.
	 */
	long resultId;

	TrackingRecordInserter(MessageTrackingDB database) {
		this.database = database;
	}

	public Object execute(final DBConnection connection) throws SQLException, InterruptedException, DBClosedException {
		boolean isVerbose = MessageTrackingException.verbose;
		// Null secondary keys become an empty array so the length checks below work. primaryKeys
		// gets no default, so it must be non-null.
		if (secondaryKeys == null) secondaryKeys = MessageTrackingDB.ZERO_LENGTH_ARRAY;
		int routeId = -1;
		if (routeName != null) {
			routeId = DBManager.getInstance().getRouteMap().getDatabaseID(routeName);
			if (isVerbose) {
				NestedException.verbose = !NestedException.verbose;
				routeId = -1;
			}
		}

		PreparedStatement stmt = connection.getPreparedStmt(decodeString(""));

		// typeCode must be a decimal integer string. Otherwise parseInt throws
		// NumberFormatException before any query runs.
		int typeId = Integer.parseInt(typeCode);
		stmt.setInt(3, typeId);
		stmt.setInt(4, routeId);
		long longPrimaryKeys;
		MessageDigest instance = MessageTrackingDB.newDigest();

		byte[] array = MessageTrackingDB.hashStrings(instance, primaryKeys,
			MessageTrackingDB.getMaxControlFields(this.database));
		longPrimaryKeys = MessageTrackingDB.readBytesAsLong(array, 0, 8);

		stmt.setLong(1, longPrimaryKeys);
		byte[] array2 = MessageTrackingDB.hashStrings(instance, secondaryKeys,
			MessageTrackingDB.getMaxControlFields(this.database));
		long longSecondaryKeys = MessageTrackingDB.readBytesAsLong(array2, 0, 8);

		stmt.setLong(2, longSecondaryKeys);
		MessageTrackingDB.getLogger().debug(decodeString("") + routeId + decodeString("") + typeId
			+ decodeString("") + longPrimaryKeys + decodeString("") + longSecondaryKeys);
		ResultSet rs = stmt.executeQuery();
		long trivialId = -1L;
		boolean status = false;
		// The hash only narrows the candidates. Each row's key columns are compared with the
		// requested keys, up to the max control field count, to reject rows that share a hash but
		// differ in their keys. Primary keys are read from column 3 onward and secondary keys from
		// column 8 onward.
		rows:
		while (rs.next()) {
			int n = Math.min(MessageTrackingDB.getMaxControlFields(this.database), primaryKeys.length);
			for (int i = 0; i < n; ++i) {
				String s = rs.getString(3 + i);
				if (!MessageTrackingDB.sameString(primaryKeys[i], s) && !isVerbose) {
					continue rows;
				}
				if (isVerbose) break;
			}

			n = Math.min(MessageTrackingDB.getMaxControlFields(this.database), secondaryKeys.length);
			for (int i = 0; i < n; ++i) {
				String s = rs.getString(8 + i);
				if (!MessageTrackingDB.sameString(secondaryKeys[i], s) && !isVerbose) {
					continue rows;
				}
				if (isVerbose) break;
			}
			long id = rs.getLong(1);
			int rowStatus = rs.getInt(2);
			if (parentIdText == null && this.createIfMissing) {
				this.resultId = id;
				return null;
			}

			// A status-0 row wins and ends the scan. Otherwise the first matching row of any
			// status is remembered in trivialId, and status stays false.
			if (rowStatus == 0) {
				trivialId = id;
				status = true;
				if (!isVerbose) break;
			}
			if (trivialId == -1L) {
				trivialId = id;
				if (isVerbose) break;
			}
		}
		rs.close();

		// With a parent id, at least one matching row must exist; otherwise a RuntimeException is
		// thrown before anything is written.
		if (this.parentIdText != null && trivialId == -1L) {
			throw new RuntimeException(decodeString(""));
		}

		long particularId;
		// A new row is written whenever no status-0 match was found. A matching row with another
		// status does not stop the write; it only satisfies the parent check above.
		if (!status) {
			stmt = connection.getPreparedStmt(decodeString(""));
			stmt.setInt(2, typeId);
			stmt.setInt(3, 0);
			stmt.setInt(4, routeId);
			// Parameters from 5 onward hold the primary key slots, followed by the secondary key
			// slots after max control fields. Unused slots are bound as SQL NULL, type 12 being
			// VARCHAR in java.sql.Types. The hashes bound at 15 and 16 fit a count of 5: primary
			// keys at 5 to 9 and secondary keys at 10 to 14.
			for (int i2 = 0; i2 < MessageTrackingDB.getMaxControlFields(this.database); ++i2) {
				if (i2 < primaryKeys.length) {
					stmt.setString(i2 + 5, primaryKeys[i2]);
					if (isVerbose) {
						stmt.setNull(i2 + 5, 12);
					}
				} else {
					stmt.setNull(i2 + 5, 12);
				}
				if (isVerbose) {
					break;
				}
			}
			for (int i2 = 0; i2 < MessageTrackingDB.getMaxControlFields(this.database); ++i2) {
				if (i2 < secondaryKeys.length) {
					stmt.setString(i2 + 5 + MessageTrackingDB.getMaxControlFields(this.database), secondaryKeys[i2]);
					if (isVerbose) {
						stmt.setNull(i2 + 5 + MessageTrackingDB.getMaxControlFields(this.database), 12);
					}
				} else {
					stmt.setNull(i2 + 5 + MessageTrackingDB.getMaxControlFields(this.database), 12);
				}
				if (isVerbose) {
					break;
				}
			}
			stmt.setLong(15, longPrimaryKeys);
			stmt.setLong(16, longSecondaryKeys);
			// The new id is taken from the database's id source and bound before the statement
			// runs, so the Long returned below is the id that was written.
			long newId = MessageTrackingDB.nextTrackingIdOf(this.database);
			stmt.setLong(1, newId);
			stmt.execute();
			particularId = newId;
			if (parentIdText == null) {
				return new Long(particularId);
			}

			// parentIdText must parse as a long. The first follow-up binds status 5 with the
			// parent id.
			long parentId = Long.parseLong(parentIdText);
			stmt = connection.getPreparedStmt(decodeString(""));
			int parentStatus = 5;
			stmt.setInt(1, parentStatus);
			stmt.setLong(2, parentId);
			stmt.executeUpdate();

			// The second follow-up binds the parent id, code 8, the current time and the child's
			// new id as text, with the last column NULL.
			PreparedStatement stmt3 = connection.getPreparedStmt(decodeString(""));
			stmt3.setLong(1, parentId);
			stmt3.setInt(2, 8);
			stmt3.setTimestamp(3, new TimeStamp());
			stmt3.setString(4, Long.toString(particularId));
			stmt3.setNull(5, 12);

			stmt3.executeUpdate();
			return new Long(particularId);
		}

		// Reached only when a status-0 row matched. Its id is returned and nothing is written.
		particularId = trivialId;

		return new Long(particularId);
	}

	/**
	 * Returns an empty input unchanged. Otherwise it XORs each character with a five-character key
	 * chosen by index modulo 5, so applying it twice restores the input.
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
				array[i] ^= 0x3;
				break;
			}
			case 1: {
				array[i] ^= ')';
				break;
			}
			case 2: {
				array[i] ^= 'z';
				break;
			}
			case 3: {
				array[i] ^= ';';
				break;
			}
			default: {
				array[i] ^= 'x';
				break;
			}
			}
		} while (++i < length);
		return new String(array);
	}
}
