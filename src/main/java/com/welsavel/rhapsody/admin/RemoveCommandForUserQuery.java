package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.SQLException;
/**
 * DBAccess subclass that checks that a user exists before a command is removed
 * from its personal role. Returns an error message when it does not, else null.
 */
class RemoveCommandForUserQuery extends DBAccess {

	private final DatabaseSecureStore context;
	private final String userName;

	RemoveCommandForUserQuery(final DatabaseSecureStore context, final String userName) throws SQLException {
		this.context = context;
		this.userName = userName;
	}

	public Object execute(DBConnection con) throws SQLException {
		return new AddCommandForUserQuery(context, userName).execute(con);
	}
}
