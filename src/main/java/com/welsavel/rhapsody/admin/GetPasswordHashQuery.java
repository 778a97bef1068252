package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
/**
 * DBAccess subclass to get the hex password hash of a user, or null when the
 * user is not known.
 */
class GetPasswordHashQuery extends DBAccess {

	private final String userName;

	GetPasswordHashQuery(final DatabaseSecureStore context, final String userName) throws SQLException {
		this.userName = userName;
	}

	public Object execute(DBConnection con) throws SQLException {
		PreparedStatement stmt = con.getPreparedStmt(DBConnection.STMT_GET_PASSWORD);
		stmt.setString(1, userName);
		ResultSet rs = stmt.executeQuery();
		String hash = rs.next() ? rs.getString(1) : null;
		rs.close();
		return hash;
	}
}
