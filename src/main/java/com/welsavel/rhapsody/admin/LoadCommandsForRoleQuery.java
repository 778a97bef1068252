package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
/**
 * DBAccess subclass to get the commands a role may run from the database.
 * Adds the command names found into the input Collection.
 */
class LoadCommandsForRoleQuery extends DBAccess {

	private final String roleName;
	private final Collection commands;

	LoadCommandsForRoleQuery(final DatabaseSecureStore context, final String roleName, final Collection commands) throws SQLException {
		this.roleName = roleName;
		this.commands = commands;
	}

	public Object execute(DBConnection con) throws SQLException {
		PreparedStatement stmt = con.getPreparedStmt(DBConnection.STMT_GET_ROLE_COMMANDS);
		stmt.setString(1, roleName);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			commands.add(rs.getString(1));
		}
		rs.close();
		return null;
	}
}
