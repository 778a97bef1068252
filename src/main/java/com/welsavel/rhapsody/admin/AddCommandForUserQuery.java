package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.SQLException;
/**
 * DBAccess subclass that checks that a user exists before a command is added
 * to its personal role. Returns an error message when it does not, else null.
 */
class AddCommandForUserQuery extends DBAccess {

	private final DatabaseSecureStore context;
	private final String userName;

	AddCommandForUserQuery(final DatabaseSecureStore context, final String userName) throws SQLException {
		this.context = context;
		this.userName = userName;
	}

	public Object execute(DBConnection con) throws SQLException {
		if (new GetPasswordHashQuery(context, userName).execute(con) == null) {
			context.log.error("User " + userName + " does not exist");
			return "User " + userName + " does not exist";
		}
		return null;
	}
}
