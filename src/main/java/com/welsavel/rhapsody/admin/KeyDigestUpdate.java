/*
 * Updates one row in the database, selected by key name, and sets its stored digest to the hex
 * hash of the key bytes. The owning DatabaseSecureStore computes that hash. It returns null when
 * exactly one row changes. Otherwise it logs an error through the store's log and returns a
 * message string built from the name and the row count.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * DBAccess subclass to update the hash key digest associated with a named
 * key in the database.
 */
class KeyDigestUpdate extends DBAccess {

	private final byte[] keyBytes;
	private final String name;
	private final DatabaseSecureStore context;
	
	/**
	 * Constructor.
	 */
	KeyDigestUpdate(final DatabaseSecureStore context, final byte[] keyBytes, String name) throws SQLException {
		this.context=context;
		this.keyBytes=keyBytes;
		this.name=name;
	}

	/**
	 * Implementation of DBAccess. 
	 */
	public Object execute(DBConnection con) throws SQLException {

		// The counter moves on after each bind, so the digest fills placeholder 1 and the name
		// fills placeholder 2.
		int i=1;
		PreparedStatement stmt=con.getPreparedStmt(decode(""));		
		stmt.setString(i++,context.hashToHex(keyBytes));
		stmt.setString(i++,name);
		int numUpdated=stmt.executeUpdate();
		// No matching name (0) and duplicate names (2 or more) both count as failure. The caller
		// gets a String back rather than an exception.
		if(numUpdated!=1) {
			context.log.error(decode("")+name+decode("")+numUpdated+decode(""));
			return ""+decode("")+name+decode("")+numUpdated+decode("");
		}
		return null;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		// The do-while body runs before it checks the length, so without this return an empty
		// input would index chars[0] and throw.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			// Keys repeat every five characters. For example, index 7 gives 7 % 5 = 2 and uses the
			// third case.
			switch (index % 5) {
			case 0:
				key = 66;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 77;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
