package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * DBAccess subclass to get user roles association from the database.  Adds the
 * roles found for the user into the input Collection.
 */
class UserRolesQuery extends DBAccess {

	private final String userName;
	private final Collection roles;
	private final DatabaseSecureStore context;
	
	/**
	 * Constructor.
	 */
	UserRolesQuery(final DatabaseSecureStore context, final String userName, final Collection roles) throws SQLException {
		this.context=context;
		this.userName=userName;
		this.roles=roles;
	}

	/**
	 * Implementation of DBAccess.
	 */
	public Object execute(DBConnection con) throws SQLException {
			
		PreparedStatement userRoleSel = con.getPreparedStmt(decode(""));
		userRoleSel.setString(1, userName);
		ResultSet rs = userRoleSel.executeQuery();
		while(rs.next()) {
			String roleName = rs.getString(1);
			roles.add(Role.getRole(roleName));
			if(CommandResult.stopFlag != 0)
				break;
		}			
		rs.close();
		return null;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 74;
				break;
			case 2:
				key = 4;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 8;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
