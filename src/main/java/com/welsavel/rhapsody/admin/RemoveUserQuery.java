package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
/**
 * DBAccess subclass to remove a user with its roles and personal commands.
 * Returns an error message when the user does not exist, else null.
 */
class RemoveUserQuery extends DBAccess {

	private final DatabaseSecureStore context;
	private final String userName;

	RemoveUserQuery(final DatabaseSecureStore context, final String userName) throws SQLException {
		this.context = context;
		this.userName = userName;
	}

	public Object execute(DBConnection con) throws SQLException {
		if (new GetPasswordHashQuery(context, userName).execute(con) == null) {
			context.log.error("User " + userName + " does not exist");
			return "User " + userName + " does not exist";
		}
		String[] statements = {DBConnection.STMT_DELETE_USER_ROLE_COMMANDS,
			DBConnection.STMT_DELETE_USER_ROLES, DBConnection.STMT_DELETE_USER};
		for (int i = 0; i < statements.length; i++) {
			PreparedStatement stmt = con.getPreparedStmt(statements[i]);
			stmt.setString(1, i == 0 ? userName + Role.PERSONAL_ROLE_SUFFIX : userName);
			stmt.executeUpdate();
		}
		return null;
	}
}
