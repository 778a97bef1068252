/*
 * Creates a filter from a name and a second String argument through the StateManager singleton.
 * verifyParams guards the list that execute later indexes without its own checks.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class MakeFilterCommand extends AbstractCommandBase {
	private static final String NAME = decode("");

	private static final String LITERAL_NAME = decode("");

	/**
	 * Requires exactly two elements and rejects any non-String one by catching the cast failure. A
	 * null element still passes.
	 */
	public void verifyParams(List l) throws InvalidCommandParamsException {
		if (l.size() != 2)				
			throw new InvalidCommandParamsException();
		String name = null;
		String type = null;
		try {
			name = (String) l.get(0);			
			type = (String) l.get(1);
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

	/**
	 * Returns whatever createFilter returns, unchanged. Indices 0 and 1 are in range only after
	 * verifyParams has accepted the list.
	 */
	public Object execute(List l, AdministrationSession t) {
		return StateManager.getInstance().createFilter((String) l.get(0),
				(String) l.get(1), t); 
	}

	public String getHelpString() {
		return getLiteralCommandName() + decode(""); 
	}
	
	public boolean isAuditable() {
		return true;
	}

	// Decodes an obfuscated string literal with a repeating five-value XOR key.
	private static String decode(String s) {
		// Position i uses the key for i % 5, so characters 0 and 5 share key 85.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 85;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 29;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
    
}
