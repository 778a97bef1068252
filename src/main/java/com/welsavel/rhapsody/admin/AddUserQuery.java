package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
/**
 * DBAccess subclass to add a user with its password hash. Returns an error
 * message when the user already exists, else null.
 */
class AddUserQuery extends DBAccess {

	private final DatabaseSecureStore context;
	private final String userName;
	private final byte[] password;

	AddUserQuery(final DatabaseSecureStore context, final String userName, final byte[] password) throws SQLException {
		this.context = context;
		this.userName = userName;
		this.password = password;
	}

	public Object execute(DBConnection con) throws SQLException {
		if (new GetPasswordHashQuery(context, userName).execute(con) != null) {
			context.log.error("User " + userName + " already exists");
			return "User " + userName + " already exists";
		}
		PreparedStatement stmt = con.getPreparedStmt(DBConnection.STMT_INSERT_USER);
		stmt.setString(1, userName);
		stmt.setString(2, context.hashToHex(password));
		stmt.executeUpdate();
		return null;
	}
}
