/*
 * Creates a route from a single name argument through the StateManager singleton and converts the
 * String outcome into a CommandResult with a numeric status code. verifyParams checks the argument
 * shape before doExecute casts index 0.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class MakeRouteCommand implements CommandType {
	private static final String NAME = decode(""); 

	private static final String LITERAL_NAME = decode("");

	public boolean isAuditable() {
		return true;
	}

	/**
	 * createRoute signals success with null, which gives 200. Any other message becomes 403 if it
	 * contains the decoded marker text, and 400 otherwise.
	 */
	public CommandResult doExecute(List l, AdministrationSession session) {
		String result = StateManager.getInstance().createRoute(
				(String) l.get(0), session);

		if (result == null)
			return new CommandResult(200, null);
		else if (result.indexOf(decode("")) >= 0) 
			return new CommandResult(403, result);
		else
			return new CommandResult(400, result);
	}

	/**
	 * Exactly one element is allowed, and it must be a String or null. Any other type fails the
	 * cast and is reported as InvalidCommandParamsException.
	 */
	public void verifyParams(List l) throws InvalidCommandParamsException {
		if (l.size() != 1)
			throw new InvalidCommandParamsException();
		String name = null;
		try {
			name = (String) l.get(0);
		} catch (ClassCastException e) {
			throw new InvalidCommandParamsException();
		}

	}

	public String getName() {
		return NAME;
	}

	public String getLiteralCommandName() {
		return LITERAL_NAME;
	}

	public String getHelpString() {
		return getLiteralCommandName() + decode("");
	}

	// Decodes an obfuscated string literal with a repeating five-value XOR key.
	private static String decode(String s) {
		// The key cycles every five characters, so index 9 uses 9 % 5 = 4 and gets the default key
		// 82.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 82;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
