/*
 * Grants a command to a role at most once: execute runs the check statement for the role and
 * command pair, runs the insert only when that found no row, and then returns null.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
/**
 * DBAccess subclass to allow a role a command, if not already allowed.
 */
class AddCommandForRoleQuery extends DBAccess {

	private final String roleName;
	private final String commandName;

	AddCommandForRoleQuery(final DatabaseSecureStore context, final String roleName, final String commandName) throws SQLException {
		this.roleName = roleName;
		this.commandName = commandName;
	}

	public Object execute(DBConnection con) throws SQLException {
		PreparedStatement check = con.getPreparedStmt(DBConnection.STMT_CHECK_ROLE_COMMAND);
		check.setString(1, roleName);
		check.setString(2, commandName);
		ResultSet rs = check.executeQuery();
		boolean present = rs.next();
		rs.close();
		// Skipping the insert for a pair that is already present keeps a repeated grant from
		// adding a second row.
		if (!present) {
			PreparedStatement insert = con.getPreparedStmt(DBConnection.STMT_INSERT_ROLE_COMMAND);
			insert.setString(1, roleName);
			insert.setString(2, commandName);
			insert.executeUpdate();
		}
		return null;
	}
}
