/*
 * Keeps users, password digests, roles and role commands in a database by extending the in-memory
 * digest store and overriding every lookup and change method. Each method builds a query object
 * that holds this store and runs it through DBManager.getInstance().executeDBAccessLimitedRetry,
 * then casts the result. Change methods treat a null result as success and only then fire the
 * matching administration event through the shared event manager. Any Throwable is logged and
 * turned into null for lookups or an error message for changes, so callers receive a value instead
 * of an exception.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.AddCommandForRoleEvent;
import com.welsavel.rhapsody.event.events.AddRoleForUserEvent;
import com.welsavel.rhapsody.event.events.AddUserEvent;
import com.welsavel.rhapsody.event.events.RemoveCommandForRoleEvent;
import com.welsavel.rhapsody.event.events.RemoveRoleForUserEvent;
import com.welsavel.rhapsody.event.events.RemoveUserEvent;

import java.util.Collection;
import java.util.Set;

/**
 * The inherited authenticate and getUserDatabase methods are not overridden, but they call
 * getHexHashedPasswordForUser, getUsers, getRoles and the other lookups through dynamic dispatch,
 * so they read the database rather than the base class maps.
 */
final class DatabaseSecureStore extends DigestSecureStore
{
    /**
     * Receives an administration event after each successful change; lookups never use it.
     */
    private SMEEventManager eventManager;

    /**
     * The superclass constructor runs populate() before eventManager is assigned, so the field is
     * still null during that call; populate only fills the base class maps and fires no events.
     */
    DatabaseSecureStore(String hashingAlgorithm, SMEEventManager eventManager) 
        throws Exception 
    {
        super(hashingAlgorithm);
        this.eventManager = eventManager;
    }

    public Collection getUsers() 
    {
        // Catching Throwable also covers a ClassCastException from the cast and any Error thrown
        // by the database layer, and each one ends as a logged null.
        try {
            return (Collection) DBManager.getInstance().executeDBAccessLimitedRetry(new StringListQuery(this));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ), ex);
            return null;
        }
    }

    public Collection getRoles() 
    {
        try {
            return (Collection) DBManager.getInstance().executeDBAccessLimitedRetry(new GetRolesQuery(this));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ), ex);
            return null;
        }
    }

    /**
     * Returns null on failure, which getUserDatabase stores unchanged as the command list for that
     * role.
     */
    public Collection getCommandsForRole(String roleName) 
    {
        try {
            return (Collection) DBManager.getInstance().executeDBAccessLimitedRetry(new GetCommandsForRoleQuery(this, roleName));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ), ex);
            return null;
        }
    }

    public Collection getRolesForUser(String userName) 
    {
        try {
            return (Collection)DBManager.getInstance().executeDBAccessLimitedRetry(new GetRolesForUserQuery(this, userName));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ), ex);
            return null;
        }
    }

    /**
     * A null query result counts as success; a non-null string is handed back unchanged as the
     * failure message, and no event is fired.
     */
    public String addUser(String userName, byte[] digest) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new AddUserQuery(this, userName, digest));
            if(result == null) {
                eventManager.fireAdministrationEvent(new AddUserEvent(this, userName));
            } 
            return result;
        } catch (Throwable ex) {
            // The returned message embeds ex.getMessage(), which may itself be null and then
            // appears as the text "null" in the concatenation.
            log.error(decodeString2( "" ) + userName + decodeString2( "" ), ex);
            return decodeString2( "" ) + ex.getMessage() + decodeString2( "" ) + userName + decodeString2( "" );
        }
    }

    public String removeUser(String userName) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new RemoveUserQuery(this, userName));
            if(result == null) {
                eventManager.fireAdministrationEvent(new RemoveUserEvent(this, userName));
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + userName + decodeString2( "" ), ex);
            return decodeString2( "" ) + ex.getMessage() + decodeString2( "" ) + userName + decodeString2( "" );
        }
    }

    /**
     * A null result from either a missing user or a failed query makes the inherited authenticate
     * return false, so the two cases look the same to the caller.
     */
    public String getHexHashedPasswordForUser(String userName) 
    {
        try {
            return (String)DBManager.getInstance().executeDBAccessLimitedRetry(new GetPasswordHashQuery(this, userName));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + userName + "", ex);
            return null;
        }
    }

    /**
     * Unlike the other change methods, a successful password update fires no administration event.
     */
    public String setPasswordForUser(String userName, byte[] digest) 
    {
        try {
            return (String)DBManager.getInstance().executeDBAccessLimitedRetry(new KeyDigestUpdate(this, digest, userName));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + userName + "", ex);
            return decodeString2( "" ) + ex.getMessage() + decodeString2( "" ) + userName + "";
        }
    }
    
    /**
     * The query fills the caller's container. On failure the error is only logged, so the caller
     * cannot tell a failure apart from a user with no roles.
     */
    public void loadRolesForUser(String userName, Collection container) 
    {
        try {
            DBManager.getInstance().executeDBAccessLimitedRetry(new UserRolesQuery(this, userName, container));
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + userName + "", ex);
        }
    }

    public String addRoleForUser(String userName, String roleName) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new UserRoleAddQuery(this, userName, roleName));
            if(result == null) {
                eventManager.fireAdministrationEvent(new AddRoleForUserEvent(this, userName, roleName));
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + roleName + decodeString2( "" ) + userName + "", ex);
            return decodeString2( "" ) + roleName + decodeString2( "" ) + userName + decodeString2( "" ) + ex.getMessage();
        }
    }

    public String removeRoleForUser(String userName, String roleName) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new UserRoleRemoveQuery(this, userName, roleName));
            if(result == null) {
                eventManager.fireAdministrationEvent(new RemoveRoleForUserEvent(this, userName, roleName));
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + roleName + decodeString2( "" ) + userName + "", ex);
            return decodeString2( "" ) + roleName + decodeString2( "" ) + userName + decodeString2( "" ) + ex.getMessage();
        }
    }

    /**
     * Works in two steps: the user query runs first, and only if it returns null is the command
     * added to a role whose name is userName followed by a decoded suffix. That second step goes
     * through addCommandForRole, so the command name check and the AddCommandForRoleEvent apply,
     * and no user-level event is fired.
     */
    public String addCommandForUser(String userName, String commandClassName) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new AddCommandForUserQuery(this, userName));
            if(result == null){
                result = addCommandForRole(userName + decodeString2( "" ), commandClassName);
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" ) + commandClassName + decodeString2( "" ) + userName + "", ex);
            return decodeString2( "" ) + commandClassName + decodeString2( "" ) + userName + decodeString2( "" ) + ex.getMessage();
        }
    }

    public String removeCommandForUser(String userName, String commandClassName) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new RemoveCommandForUserQuery(this, userName));
            if(result == null){
                // Mirrors addCommandForUser: the command is removed from the role named userName
                // plus the decoded suffix, and the role event is fired only if that removal
                // returns null.
                result = removeCommandForRole(userName+decodeString2( "" ), commandClassName);
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" )+commandClassName+ decodeString2( "" ) + userName + "", ex);
            return decodeString2( "" )+commandClassName+ decodeString2( "" ) + userName + decodeString2( "" ) + ex.getMessage();
        }
    }

    /**
     * As in loadRolesForUser, a failure leaves only a log entry, and the accumulator is not
     * cleared or restored here.
     */
    public void loadCommandsForRole(String roleName, Collection accumulator) 
    {
        try {
            DBManager.getInstance().executeDBAccessLimitedRetry(new LoadCommandsForRoleQuery(this, roleName, accumulator));
        } catch (Throwable ex) {
            log.error(decodeString2( "" )+roleName+"", ex);
        }
    }

    public String addCommandForRole(String roleName, String commandClassName) 
    {
        // The name must be a key of Command.getCommandNames(); an unknown name returns an error
        // message without touching the database or firing an event.
        Set names = Command.getCommandNames().keySet();
        if (!names.contains(commandClassName)) {
            log.error(decodeString2( "" )+commandClassName+ decodeString2( "" ) + roleName + decodeString2( "" )+commandClassName + decodeString2( "" ));
            return decodeString2( "" )+commandClassName+ decodeString2( "" )+roleName + decodeString2( "" )+commandClassName+decodeString2( "" );
        }
        
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(
                                     new AddCommandForRoleQuery(this, roleName, commandClassName));
            if(result == null) {
                eventManager.fireAdministrationEvent(
                        new AddCommandForRoleEvent(this, roleName, commandClassName));
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" )+commandClassName+ decodeString2( "" ) + roleName + "", ex);
            return decodeString2( "" )+commandClassName+ decodeString2( "" ) + roleName + decodeString2( "" ) + ex.getMessage();
        }
    }

    /**
     * No check against Command.getCommandNames() is made here, so a name that is no longer listed
     * can still be removed from a role.
     */
    public String removeCommandForRole(String roleName, String commandClassName) 
    {
        try {
            String result = (String)DBManager.getInstance().executeDBAccessLimitedRetry(new RemoveCommandForRoleQuery(this, roleName, commandClassName));
            if(result == null) {
                eventManager.fireAdministrationEvent(
                        new RemoveCommandForRoleEvent(this, roleName, commandClassName));
            }
            return result;
        } catch (Throwable ex) {
            log.error(decodeString2( "" )+commandClassName+ decodeString2( "" ) + roleName + "", ex);
            return decodeString2( "" )+commandClassName+ decodeString2( "" ) + roleName + decodeString2( "" ) + ex.getMessage();
        }
    }
    
    // Undoes the rotating XOR mask on an embedded string.
    private static String decodeString2(String layeredString) 
    {
        // The early return keeps an empty array out of the loop, where the n == 0 branch of the
        // condition would test i < 1 and read index 0.
        if (layeredString.length() == 0) return layeredString;
        char[] array = layeredString.toCharArray();
        // The character position modulo 5 chooses one of five masks, so position 7 gets the case 2
        // mask. Because XOR with the same value twice restores the original char, the same loop
        // both encodes and decodes.
        for(int i=0, n=array.length; n>0?i<n:i<n+1; i++) {
            char c = array[i];
            switch(i%5) {
                case 0:
                    c = (char)(c ^ 0x68);
                    break; 
                case 1:
                    c = (char)(c ^ 0x51);
                    break; 
                case 2:
                    c = (char)(c ^ 0x71);
                    break; 
                case 3:
                    c = (char)(c ^ 0x35);
                    break; 
                default:
                    c = (char)(c ^ 0x15);
                    break; 
            }
            array[i] = c;
        }
        return new String(array);
    }    
}
