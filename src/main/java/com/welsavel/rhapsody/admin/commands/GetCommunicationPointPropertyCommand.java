/*
 * Reads a property of a named communication point from the StateManager singleton and returns it
 * as a SUCCESS CommandResult. verifyParams accepts one or two Strings: the point name and an
 * optional property name. When the property name is absent, doExecute passes null in its place.
 * Exceptions from the casts or the lookup are caught and returned as FAIL, with the exception
 * message between two decoded text pieces.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Gets the value of a particular property for a given communication point.
 */

public class GetCommunicationPointPropertyCommand implements CommandType {
	
	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#doExecute(java.util.List, com.welsavel.rhapsody.admin.AdministrationSession)
	 */
	public CommandResult doExecute(List params, AdministrationSession session) {
		
		CommandResult result = null;

		try{
			String propertyName = null;
			// Only a list of exactly two elements supplies a property name. With one element, null
			// is handed to getCommPointObjectProperty, and what that means is decided there.
			if(params.size() == 2)
			{
				propertyName = (String)params.get(1);
			}
			// If doExecute is called without the checks in verifyParams, a missing first element
			// or a non-String throws inside this try and is returned as FAIL.
			result = new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getCommPointObjectProperty((String)params.get(0), propertyName));
		}
		catch (Exception e){
			result = new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
		}

		return result;	
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#verifyParams(java.util.List)
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		// Accepts exactly one or two parameters, so zero and three or more both throw.
		if (params.size() != 2 && params.size() != 1) {
			throw new InvalidCommandParamsException();
		}
			
		try{
			String dummy = (String)params.get(0);
			if(params.size() == 2)
			{
				// The second element is cast only when present, so a one-element list never
				// reaches index 1.
				String dummy1 = (String)params.get(1);
			}
		}
		catch (ClassCastException e){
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
		return new StringBuffer()
		.append(getLiteralCommandName())
		.append(decode(""))
		.toString();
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
		// Returning early avoids the do-while reading chars[0] when there are no characters.
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			// Key selection cycles every five indexes; a five-character string uses each key once,
			// in order.
			switch (i % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 1;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 88;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
