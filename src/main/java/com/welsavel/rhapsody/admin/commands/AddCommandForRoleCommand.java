/*
 * Administrative command that lets a role run a named command. verifyParams requires exactly two
 * String parameters, the role name and then the command name. execute gets the role through
 * Role.getRole and returns whatever addCommand returns, unchanged. The help text is the literal
 * command name followed by a decoded suffix.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.Role;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * This command simply associates a command with a given <code>Role</code>
 * so that the specified role is allowed to use the specified command.
 */
public class AddCommandForRoleCommand extends AbstractCommandBase {

	/**
	 * Relies on verifyParams having passed first. A short list or a non-String element here would
	 * throw IndexOutOfBoundsException or ClassCastException instead of
	 * InvalidCommandParamsException.
	 */
	public Object execute(List params, AdministrationSession session) {
		
		Role role = Role.getRole((String)params.get(0));
		return role.addCommand((String)params.get(1));
	}

	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size()!=2)
			throw new InvalidCommandParamsException();
		// The casts only test the element types and their results are thrown away. A null element
		// passes, because casting null always succeeds.
		try {
			String roleName = (String)params.get(0);			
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
		// XOR with the same repeating key is its own inverse, so running decode twice gives back
		// the input.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 94;
				break;
			case 1:
				key = 59;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 13;
				break;
			default:
				key = 42;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
