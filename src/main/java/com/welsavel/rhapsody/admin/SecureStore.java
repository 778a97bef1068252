package com.welsavel.rhapsody.admin;

import java.util.Collection;
import java.util.Map;

/**
 * Declares storage for users, their hashed passwords, their roles, and the commands held by roles
 * and by users, plus authentication against a challenge. The add, remove and set methods return a
 * String whose meaning the implementation defines.
 */
public interface SecureStore {
	Map getUserDatabase();
	Collection getUsers();
	Collection getRoles();
	Collection getCommandsForRole(String role);
	Collection getRolesForUser(String userId);
	
	String addUser(String userId, byte[] hashedPassword);
	String removeUser(String userId);
	String setPasswordForUser(String userId, byte[] hashedPassword);
	boolean authenticate(String userId, String algorithm, String challenge);
	/**
	 * Fills the collection the caller passes in rather than returning a new one.
	 */
	void loadRolesForUser(String userId, Collection outRoleIds);
	String addRoleForUser(String userId, String roleId);
	String removeRoleForUser(String userId, String roleId);
	String addCommandForUser(String userId, String command);
	String removeCommandForUser(String userId, String command);
	void loadCommandsForRole(String roleId, Collection outCommands);
	String addCommandForRole(String roleId, String command);
	String removeCommandForRole(String roleId, String command);
	
	boolean cleanup();
}
