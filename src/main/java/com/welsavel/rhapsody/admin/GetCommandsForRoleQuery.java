/*
 * Returns the commands of a role as a new list: execute gives a fresh ArrayList to
 * LoadCommandsForRoleQuery, which fills it on the same connection, and hands that list back, empty
 * when the role has no commands.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
/**
 * DBAccess subclass to get the list of commands a role may run.
 */
class GetCommandsForRoleQuery extends DBAccess {

	private final DatabaseSecureStore context;
	private final String roleName;

	GetCommandsForRoleQuery(final DatabaseSecureStore context, final String roleName) throws SQLException {
		this.context = context;
		this.roleName = roleName;
	}

	public Object execute(DBConnection con) throws SQLException {
		Collection commands = new ArrayList();
		new LoadCommandsForRoleQuery(context, roleName, commands).execute(con);
		return commands;
	}
}
