/*
 * Looks up the commands assigned to one role in the secure store reached through the
 * AdministrationManager singleton and returns them as a SUCCESS CommandResult. verifyParams
 * requires exactly one String, the role name, which doExecute reads as params.get(0). Exceptions
 * raised by the cast or the lookup are caught and returned as a FAIL result. Its text is the
 * exception message wrapped in decoded pieces.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Command to return the commands associated to a given role.
 */
public class GetCommandsForRoleCommand implements CommandType {

	/* 
	 * (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#doExecute(java.util.List, com.welsavel.rhapsody.admin.AdministrationSession)
	 */
	public CommandResult doExecute(List params, AdministrationSession session) {

		CommandResult resObj = null;
		
		try{
			// The store is reached through getInstance on every call, and nothing is cached in
			// this class. Whatever getCommandsForRole returns, null included, is wrapped as
			// SUCCESS.
			resObj = new CommandResult(CommandResult.SUCCESS, AdministrationManager.getInstance().getSecureStore().getCommandsForRole((String)params.get(0)));
		}
		catch(Exception e){
			// If the exception has no message, e.getMessage() gives null, and string concatenation
			// writes it as "null".
			resObj = new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
		}
		return resObj;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#verifyParams(java.util.List)
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		// Any size other than 1, including 0, falls through to the else branch and is rejected.
		if(params.size() == 1){
			try{
				// This cast exists only to turn a non-String role name into
				// InvalidCommandParamsException. A null element passes the cast.
				String dummy = (String)params.get(0);
			}
			catch(ClassCastException e){
				throw new InvalidCommandParamsException();
			}

		}
		else{
			throw new InvalidCommandParamsException();
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getName()
	 */
	public String getName() {
		return decode("");
	}

	/* 
	 * (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getHelpString()
	 */
	public String getHelpString() {
		return new StringBuffer()
		.append(getLiteralCommandName())
		.append(decode(""))
		.toString();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getLiteralCommandName()
	 */
	public String getLiteralCommandName() {
		return decode("");
	}

	/* 
	 * (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#isAuditable()
	 */
	public boolean isAuditable() {
		return false;
	}

	/**
	 * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(String s) {
		// Empty input is returned at once; without this check the do-while would index chars[0] of
		// an empty array.
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			// The key repeats every 5 characters: indexes 0 and 5 share the first key, and indexes
			// 4 and 9 use the default one.
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 35;
				break;
			case 2:
				key = 8;
				break;
			case 3:
				key = 26;
				break;
			default:
				key = 76;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
