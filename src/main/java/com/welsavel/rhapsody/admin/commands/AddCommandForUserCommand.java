/*
 * Grants a command to a role derived from a user name. execute first checks the user against the
 * user collection of the secure store held by the AdministrationManager singleton. For an unknown
 * user it returns a message that includes the name and changes nothing. For a known user it builds
 * the role name from the user name plus a decoded suffix and returns the result of addCommand on
 * that Role.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.Role;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * This command looks up the <code>Role</code> derived from the username argument
 * and associates the given command with it, provided the user is known to
 * the secure store.
 */
public class AddCommandForUserCommand extends AbstractCommandBase {

	public Object execute(List params, AdministrationSession session) {
		
		String userName = (String)params.get(0);
		
		// The membership check runs before Role.getRole, so an unknown name never reaches a role
		// lookup. The failure comes back as a returned value, not an exception.
		if(!AdministrationManager.getInstance().getSecureStore().getUsers().contains(userName))
			return decode("")+userName+decode("");
			
		// Every known user maps to one role name: the user name plus the same fixed suffix.
		Role role = Role.getRole(userName+decode(""));
		Object result = role.addCommand((String)params.get(1));
		
		return result;
	}

	/**
	 * Checks the count before the types, so a list of the wrong length fails without any casts.
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size()!=2)
			throw new InvalidCommandParamsException();
		try {
			String userName = (String)params.get(0);			
			String commandName = (String)params.get(1);
		} catch(ClassCastException cce) {
			throw new InvalidCommandParamsException();
		}
	}

	public String getHelpString() {
		return getLiteralCommandName()+decode("");
	}

	public String getLiteralCommandName() {
		return decode("");
	}

	public String getName() {
		return decode("");
	}
	
	public boolean isAuditable() {
		return true;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		// Same five-position XOR scheme as the other commands, with this class's own key values.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 100;
				break;
			case 1:
				key = 65;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 95;
				break;
			default:
				key = 56;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
