package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Command that returns the help text.
 * 
 * Result:
 * (String) Help text of the session source followed by the administration help
 */
public class HelpCommand extends AbstractCommandBase {
	
	/**
	 * Execute
	 */
	public Object execute(List params, AdministrationSession session) {
        return session.getSource().getHelpString() + AdministrationManager.getHelpString();
	}
	/**
	 * Verify params
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size() != 0) 
			throw new InvalidCommandParamsException();
	}
	
	/**
	 * Return literal command name
	 */
	public String getLiteralCommandName() {
		return new String();
	}

	/**
	 * @return CmdName
	 */
	public String getName() {
		return decodeString("");
	}
	
	/**
	 * @return Help
	 */
	public String getHelpString() {
		return getLiteralCommandName();	
	}

	// Reverses the XOR masking of the string constants
	private static String decodeString(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			switch (i % 5) {
				case 0:
					chars[i] ^= 0x6c;
					break;
				case 1:
					chars[i] ^= 0x14;
					break;
				case 2:
					chars[i] ^= 0x1c;
					break;
				case 3:
					chars[i] ^= 0x12;
					break;
				default:
					chars[i] ^= 0x49;
					break;
			}
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
