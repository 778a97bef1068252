/*
 * Withdraws a command from a role by running the delete statement with the role and command names,
 * and returns null.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
/**
 * DBAccess subclass to withdraw a command from a role.
 */
class RemoveCommandForRoleQuery extends DBAccess {

	private final String roleName;
	private final String commandName;

	RemoveCommandForRoleQuery(final DatabaseSecureStore context, final String roleName, final String commandName) throws SQLException {
		this.roleName = roleName;
		this.commandName = commandName;
	}

	public Object execute(DBConnection con) throws SQLException {
		PreparedStatement stmt = con.getPreparedStmt(DBConnection.STMT_DELETE_ROLE_COMMAND);
		stmt.setString(1, roleName);
		stmt.setString(2, commandName);
		// The update count is ignored, so removing a pair that was never granted passes without
		// any error.
		stmt.executeUpdate();
		return null;
	}
}
