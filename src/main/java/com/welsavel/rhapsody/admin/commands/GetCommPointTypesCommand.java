package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Returns the communication point type identifiers known to this instance of RHAPSODY.
 */

public class GetCommPointTypesCommand implements CommandType {

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#doExecute(java.util.List, com.welsavel.rhapsody.admin.AdministrationSession)
	 */
	public CommandResult doExecute(List params, AdministrationSession session) {
		return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getCommPointTypeIDs());
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#verifyParams(java.util.List)
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size() != 0) {
			throw new InvalidCommandParamsException();
		}
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getLiteralCommandName()
	 */
	public String getLiteralCommandName() {
		return decode("");
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getName()
	 */
	public String getName() {
		return decode("");
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getHelpString()
	 */
	public String getHelpString() {
		return getLiteralCommandName(); 
	}
	
	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#isAuditable()
	 */
	public boolean isAuditable() {
		return false;
	}

	/**
	 * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(String s) {
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 81;
				break;
			case 1:
				key = 111;
				break;
			case 2:
				key = 86;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 64;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
