/*
 * Lists a user's role names: execute binds the user name into the user-roles statement and
 * collects the first column of each row into a new list.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
/**
 * DBAccess subclass to get the names of a user's roles from the database.
 */
class GetRolesForUserQuery extends DBAccess {

	private final String userName;

	GetRolesForUserQuery(final DatabaseSecureStore context, final String userName) throws SQLException {
		this.userName = userName;
	}

	public Object execute(DBConnection con) throws SQLException {
		Collection roles = new ArrayList();
		PreparedStatement stmt = con.getPreparedStmt(DBConnection.STMT_GET_USER_ROLES);
		stmt.setString(1, userName);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			roles.add(rs.getString(1));
		}
		rs.close();
		// An unknown user, or one with no roles, gives an empty list rather than null.
		return roles;
	}
}
