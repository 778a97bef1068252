package com.welsavel.rhapsody.admin;

import java.util.Collection;
import java.util.Map;

/**
 * A secure store without users or roles. Always authenticates and always
 * gives the common role.
 */
final class NullSecureStore 
    implements SecureStore
{
    /**
     * Tidies up any resources used by the SecureStore before it is dropped
     *
     * @return Always true for null secure store
     */
    public boolean cleanup() {
        return true;
    }


    /**
     * Returns null (null secure store never actually registers users)
     *
     * @return null
     */
    public Map getUserDatabase() {
        return null;
    }


    /**
     * The get users attribute
     *
     * @return Always null for null secure store
     */
    public Collection getUsers() {
        return null;
    }


    /**
     * The get roles attribute
     *
     * @return Always null for the null secure store
     */
    public Collection getRoles() {
        return null;
    }


    /**
     * The get commands for role attribute
     *
     * @param role Name of role to get
     * @return Always null for the null secure store
     */
    public Collection getCommandsForRole(String role) {
        return null;
    }


    /**
     * The get roles for user attribute
     *
     * @param user The name of the user
     * @return Always null for null secure store
     */
    public Collection getRolesForUser(String user) {
        return null;
    }


    /**
     * The add user attribute
     *
     * @param user The user to add
     * @param pass The password of the user to add
     */
    public String addUser(String user, byte[] pass) {
        return null;
    }


    /**
     * The remove user attribute
     *
     * @param userName
     * @return Always null for the null secure store
     */
    public String removeUser(String userName) {
        return null;
    }


    /**
     * The authenticate attribute
     *
     * @param user user name
     * @param un user name
     * @param pwH hashed password
     * @return Always true for the null secure store
     */
    public boolean authenticate(String user, String un, String pwH) {
        return true;
    }


    /**
     * Gets the hexHashedPasswordForUser attribute 
     * 
     * Always returns empty string
     *
     * @return "" (empty string)
     */
    public String getHexHashedPasswordForUser(String userName) {
        return "";
    }


    /**
     * The set password for user attribute
     */
    public String setPasswordForUser(String user, byte[] pass) {
        return null;
    }


    /**
     * The Method that loads thr user roles attribute
     *
     * @param user User to load roles for
     * @param roleSub Collection to load roles into
     */
    public void loadRolesForUser(String user, Collection roleSub) {
        roleSub.add(Role.getCommonRole());
    }


    /**
     * The add role for user attribute
     *
     * @param user The role to add
     * @param role The role to add
     */
    public String addRoleForUser(String user, String role) {
        return null;
    }


    /**
     * The remove role for user attribute
     *
     * @param user The user for which to remove a role
     * @param role The role to remove for the user
     */
    public String removeRoleForUser(String user, String role) {
        return null;
    }
    
    public String addCommandForUser(String userName, String commandName) {
    	return null;
    }
    
    public String removeCommandForUser(String userName, String commandName) {                
    	return null;
    }    
        
    /**
     * The load commands for role attribute
     *
     * @param role The role to load
     * @param commands The commands to load into
     */
    public void loadCommandsForRole(String role, Collection commands) {
    }


    /**
     * The add command for role attribute
     *
     * @param role The role to add the command to
     * @param command The command to add
     */
    public String addCommandForRole(String role, String command) {
        return null;
    }


    /**
     * The remove command for role attribute
     *
     * @param role The role to remove command from
     * @param command The command to remove
     * @return Always null for the null secure store
     */
    public String removeCommandForRole(String role, String command) {
        return null;
    }
}
