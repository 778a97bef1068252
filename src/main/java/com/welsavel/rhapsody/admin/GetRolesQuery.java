/*
 * Lists every role name by running the roles statement, which takes no parameters, and collecting
 * the first column of each row into a new list, empty when no rows come back.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
/**
 * DBAccess subclass to get the names of all roles from the database.
 */
class GetRolesQuery extends DBAccess {

	GetRolesQuery(final DatabaseSecureStore context) throws SQLException {
	}

	public Object execute(DBConnection con) throws SQLException {
		Collection roles = new ArrayList();
		ResultSet rs = con.executeQuery(DBConnection.STMT_GET_ROLES);
		while (rs.next()) {
			roles.add(rs.getString(1));
		}
		rs.close();
		return roles;
	}
}
