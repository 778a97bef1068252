/*
 * Implements SecureStore with a MessageDigest for challenge–response logins, backed by three
 * in-memory maps that the constructor fills once through populate(). authenticate hashes the
 * stored hex password digest together with a server challenge and compares the hex result to the
 * client's answer. getUserDatabase assembles a nested map from the overridable lookup methods, so
 * a subclass that overrides those lookups changes where the data comes from. The change methods
 * here alter nothing and return null, the value the subclass treats as success.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.StringUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of SecureStore that uses a java.security.MessageDigest to perform authentication.
 */
class DigestSecureStore implements SecureStore 
{
    /**
     * Protected so that the database subclass logs through the same system logger.
     */
    protected Logger log = LogManager.getSystemLog();
    
    /**
     * A single digest instance shared by hash(), hashToHex() and authenticate().
     */
    protected MessageDigest hash;

    /**
     * Maps a user name to the hex string of the digest of that user's password bytes.
     */
    private Map passwordHashes = new HashMap();
    /**
     * Maps a user name to a Set of Role objects, not role names.
     */
    private Map userRoles = new HashMap();
    /**
     * Maps a role name to a Set of command name strings.
     */
    private Map roleCommands = new HashMap();

    /**
     * MessageDigest.getInstance throws NoSuchAlgorithmException for an unknown algorithm name, so
     * construction fails before populate() runs.
     */
    DigestSecureStore(String hashingAlgorithm) throws Exception {
        hash = MessageDigest.getInstance(hashingAlgorithm);
        populate();
    }

    /**
     * Runs from the constructor, so it depends only on hash being set. Passwords are stored
     * already digested and hex-encoded, in the same form that getHexHashedPasswordForUser returns
     * and authenticate expects.
     */
    void populate() throws Exception {
        passwordHashes.put(decodeString(""), hashToHex(decodeString("").getBytes()));
        passwordHashes.put(decodeString(""), hashToHex(decodeString("").getBytes()));
        passwordHashes.put(decodeString(""), hashToHex(decodeString("").getBytes())); 

        Set roles = new HashSet();
        
        roles.add(com.welsavel.rhapsody.admin.Role.getCommonRole());
        userRoles.put(decodeString(""), roles);

        Set commands = new HashSet();
        // Adding to a HashSet collapses duplicate names, so the set may end up smaller than the
        // number of add calls.
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));
        commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));commands.add(decodeString(""));

        roleCommands.put(decodeString(""), commands);
    }
    
    /**
     * Nothing is held open, so there is nothing to release and it reports success.
     */
    public boolean cleanup() 
    {
        return true;
    }

    public byte[] hash(byte [] toHash) 
    {
        // MessageDigest.digest completes the hash and resets the instance, so successive calls do
        // not mix their inputs.
        return hash.digest(toHash);
    }

    /**
     * Example: with a stored hex "ab12" and challenge "x9", the digest of the bytes of "ab12x9" is
     * hex-encoded and must equal clientResponse exactly; an unknown user returns false before any
     * hashing.
     */
    public boolean authenticate(String userName, String serverChallenge, String clientResponse) 
    {
        String hex = getHexHashedPasswordForUser(userName);
        if (hex == null) {
            return false;
        }
        // String.getBytes() uses the platform default charset, so both sides must encode the
        // challenge the same way for the hex values to match.
        byte[] byteArray = hash((hex+serverChallenge).getBytes());
        return (StringUtils.toHexString(byteArray).equals(clientResponse));
    }

    String hashToHex(byte [] toHash) 
    {
        byte[] hashed = hash(toHash);
        return StringUtils.toHexString(hashed);
    }

    /**
     * Produces three entries under decoded keys: user name to role-name list, role name to command
     * list, and the map from Command.getCommandNames(). A null users or roles collection leaves
     * its inner map empty instead of failing.
     */
    public Map getUserDatabase() 
    {
        Map result = new HashMap();

        Collection users = getUsers();
        Map tmpMap = new HashMap();
        if (users != null) {
            for(Iterator iter = users.iterator(); iter.hasNext();) {
                String tmp = (String) iter.next();
                // One decoded user name is left out of the user map.
                if(!tmp.equals(decodeString( "" ))) {
                    tmpMap.put(tmp, getRolesForUser(tmp));
                }
            }
        }
        result.put(decodeString( "" ), tmpMap);

        Collection roles = getRoles();
        tmpMap = new HashMap();
        if (roles != null) {
            for(Iterator iter = roles.iterator(); iter.hasNext();) {
                String tmp = (String) iter.next();
                tmpMap.put(tmp, getCommandsForRole(tmp));
            }
        }
        result.put(decodeString( "" ), tmpMap);

        result.put(decodeString( "" ), Command.getCommandNames());
        return result;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#getHexHashedPasswordForUser(String)
     */
    public String getHexHashedPasswordForUser(String userName) 
    {
        // Returns null for an unknown user.
        return (String) passwordHashes.get(userName);
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#loadRolesForUser(String, Collection)
     */
    public void loadRolesForUser(String userName, Collection accumulator) 
    {
        // For an unknown user the method returns and adds nothing. Role objects are added as they
        // are, whereas getRolesForUser returns their names.
        Set set = (Set) userRoles.get(userName);
        if(set == null) return;

        for(Iterator iter = set.iterator(); iter.hasNext();) {
            accumulator.add(iter.next());
        }
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#loadCommandsForRole(String, Collection)
     */
    public void loadCommandsForRole(String userName, Collection accumulator) 
    {
        // The parameter is used as a role name key into roleCommands.
        Set set = (Set) roleCommands.get(userName);
        if(set == null) return;

        for(Iterator iter = set.iterator(); iter.hasNext();) {
            accumulator.add(iter.next());
        }
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#getUsers()
     */
    public Collection getUsers() 
    {
        // HashMap.keySet() is a live view, so removing an element through it also removes that
        // user's password hash.
        return passwordHashes.keySet();
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#getRoles()
     */
    public Collection getRoles() 
    {
        return roleCommands.keySet();
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#getCommandsForRole(java.lang.String)
     */
    public Collection getCommandsForRole(String roleName) 
    {
        // Always returns a new list, which is empty for an unknown role; the order follows HashSet
        // iteration and is not fixed.
        Collection result = new ArrayList();
        loadCommandsForRole(roleName, result);
        return result;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#getRolesForUser(String)
     */
    public Collection getRolesForUser(String userName) 
    {
        List result = new ArrayList();

        Set set = (Set) userRoles.get(userName);
        if(set == null) return result;

        for(Iterator iter = set.iterator(); iter.hasNext();) {
            // Converts each Role to its name, so an unknown user yields an empty list rather than
            // null.
            result.add(((Role)iter.next()).getName());
        }

        return result;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#addUser(java.lang.String, byte[])
     */
    public String addUser(String userName, byte[] passwordKey) 
    {
        // None of the base class change methods alter the maps; each returns null.
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#removeUser(java.lang.String)
     */
    public String removeUser(String userName) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#setPasswordForUser(java.lang.String, byte[])
     */
    public String setPasswordForUser(String userName, byte[] digest) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#addRoleForUser(java.lang.String, java.lang.String)
     */
    public String addRoleForUser(String userName, String roleName) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#removeRoleForUser(java.lang.String, java.lang.String)
     */
    public String removeRoleForUser(String userName, String roleName) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#addCommandForUser(java.lang.String, java.lang.String)
     */
    public String addCommandForUser(String userName, String command) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#removeCommandForUser(java.lang.String, java.lang.String)
     */
    public String removeCommandForUser(String userName, String command) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#addCommandForRole(java.lang.String, java.lang.String)
     */
    public String addCommandForRole(String roleName, String command) 
    {
        return null;
    }

    /**
     * @see com.welsavel.rhapsody.admin.SecureStore#removeCommandForRole(java.lang.String, java.lang.String)
     */
    public String removeCommandForRole(String roleName, String command) 
    {
        return null;
    }
    
    // Undoes the rotating XOR mask on an embedded string.
    private static String decodeString(String layeredString) 
    {
        // Same guard as in the subclass: an empty input would otherwise reach the n == 0 branch of
        // the loop condition.
        if (layeredString.length() == 0) return layeredString;
        char[] array = layeredString.toCharArray();
        for(int i=0, n=array.length; n>0?i<n:i<n+1; i++) {
            char c = array[i];
            // Same five-position cycle as decodeString2, but with a different set of masks, so
            // strings encoded for one class cannot be decoded by the other.
            switch(i%5) {
                case 0:
                    c = (char)(c ^ 0x1b);
                    break; 
                case 1:
                    c = (char)(c ^ 0x5d);
                    break; 
                case 2:
                    c = (char)(c ^ 0x25);
                    break; 
                case 3:
                    c = (char)(c ^ 0x5b);
                    break; 
                default:
                    c = (char)(c ^ 0x21);
                    break; 
            }
            array[i] = c;
        }
        return new String(array);
    }

}// DigestSecureStore
