/*
 * Links an input communication point to a route through StateManager.addInputCommPointForRoute and
 * returns that call's result as the command result. verifyParams requires exactly two String
 * parameters, the input name followed by the route name.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * This command associates an input communication point with a given
 * route. See <code>StateManager#addInputCommPointForRoute</code> for
 * more details on additional behavior of this command.
 */
public class AddInputCommPointForRouteCommand extends AbstractCommandBase {

	public Object execute(List params, AdministrationSession session) {
		// Passes the parameters in reverse: the second one (route name) becomes the first argument
		// and the first one (input name) the second. Keep this swap if you change the parameter
		// order.
		return StateManager.getInstance().addInputCommPointForRoute((String)params.get(1),(String)params.get(0),session);
	}

	/**
	 * Checks only the count and the types. Whether the input point and the route exist is left to
	 * StateManager.
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size()!=2)
			throw new InvalidCommandParamsException();
		try {
			String inputName=(String)params.get(0);
			String routeName=(String)params.get(1);
		} catch(ClassCastException cce) {
			throw new InvalidCommandParamsException();
		}
		
	}

	public String getLiteralCommandName() {
		return decode("");
	}

	public String getName() {
		return decode("");
	}

	public String getHelpString() {
		return getLiteralCommandName()+decode("");
	}

	public boolean isAuditable() {
		return true;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		// On a non-empty input, every character is XORed exactly once.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 53;
				break;
			case 1:
				key = 45;
				break;
			case 2:
				key = 75;
				break;
			case 3:
				key = 119;
				break;
			default:
				key = 41;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
