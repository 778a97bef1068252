package com.welsavel.rhapsody.admin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents an authenticated and known user of the administraion console.
 *
 */
final class AdminUser 
{
    private static String decryptString( String s ) {
        if (s.length() == 0) return s;
        char[] aCharArray = s.toCharArray();
        int nLength = aCharArray.length;
        int nIndex = 0;
        do {
            int nCharCode;
            switch( nIndex % 5 )
            {
                case 0:
                    nCharCode = 0x51;
                    break;
                case 1:
                    nCharCode = 0x23;
                    break;
                case 2:
                    nCharCode = 0x19;
                    break;
                case 3:
                    nCharCode = 0x4f;
                    break;
                default:
                    nCharCode = 0x71;
                    
            }
            aCharArray[nIndex] = (char)((int) aCharArray[nIndex] ^ nCharCode);
            nIndex++;
        } while( nIndex < nLength );
        return new String(aCharArray);
    }
    /**
     * The Name of this user
     */
    protected String name = "";

    /**
     * True if this user has been authenticated
     */
    protected boolean authenticated = false;

    /**
     * The secure store for this administration manager instance
     */
    protected SecureStore secureStore;
    
	/** Set of roles for this user (filled in at authentication time) */
	private Set roles = new HashSet();
		
	private Role role;

    /**
     * AdminUser constructor comment.
     * @param user User name
     */
    public AdminUser(String user) {
        name = user;
        this.secureStore = AdministrationManager.getInstance().getSecureStore();					
        
    }


    /**
     * User to String
     *
     * @return String the name of the user
     */
    public String toString() {
        return name;
    }


    /**
     * Authenticate a user
     *
     * @param un User name as entered by the user
     * @param pwH hashed password (as entered by the user)
     * @return True if authentication was successful
     */
    public synchronized boolean authenticate(String un, String pwH) {
        if (authenticated) {
            return true;
        }

        //OK, lets try and authenticate...
        if (secureStore.authenticate(name, un, pwH)) {
            authenticated = true;
            secureStore.loadRolesForUser(name, roles);			
			role = Role.getRole(new StringBuffer().append(name).append(decryptString( "" )).toString());
			roles.add(role);
			roles.add(Role.getPersonalRole());
        }

        return authenticated;
    }


    /**
     * Returns the authentication flag
     *
     * @return authenticated true if successfully authenticated
     */
    public synchronized boolean authenticated() {
        return authenticated;
    }

    /**
     * Invalidates the user. Used on exit. Any checks to isAuthenticated()
     * will return false.
     */
    public synchronized void invalidate() {
        authenticated = false;
        roles.clear();
    }
	
	/**
	 * Does this user have privileges to execute the specified command?
	 *
	 * @param command The command in question
	 * @return If this user has the required priviledges
	 */
	public synchronized boolean hasPrivilegesFor(Command command) {
		Iterator rolesIter = roles.iterator();
		while (rolesIter.hasNext())
		  if (((Role)rolesIter.next()).hasCommand(command.getCommandName()))
                return true;
		return false;
	}    
}
