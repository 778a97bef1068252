/*
 * Adds a definition through StateManager.addDefinition. It passes the five parameters in list
 * order (name, schema name, route name, definition text, resource) together with the session. On
 * success the result text is the returned Definition's toString. A RhapsodyException becomes a
 * FAIL result carrying its message. verifyParams checks the count and the types beforehand.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.Definition;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

/**
 * This command will add a definition to the application.  See
 * <code>StateManager#addDefinition</code> for more details on 
 * what parameters to pass into this command.
 */
public class AddDefinitionCommand implements CommandType {

	public String getLiteralCommandName() {
		return decode("");
	}

	public String getName() {
		return decode("");
	}

	public String getHelpString() {
		return getLiteralCommandName()+decode("");
	}

	public void verifyParams(List params) throws InvalidCommandParamsException {
		// Requires exactly five parameters. Four or six throw InvalidCommandParamsException before
		// any cast is tried.
		if (params.size()!=5)
			throw new InvalidCommandParamsException();
		// Each cast checks only the type. Empty strings and null elements pass here and reach
		// addDefinition unchanged.
		try {
			String name=(String)params.get(0);
			String schemaName=(String)params.get(1);
			String routeName=(String)params.get(2);
			String definition = (String)params.get(3);
			String resource = (String)params.get(4);
		} catch(ClassCastException cce) {
			throw new InvalidCommandParamsException();
		}
		
	}

	public CommandResult doExecute(final List params, final AdministrationSession session) {
		try{
			// Only RhapsodyException is caught. Any other exception from addDefinition, or a null
			// returned Definition at toString, propagates to whoever called doExecute.
			Definition definition =  StateManager.getInstance().addDefinition((String)params.get(0),(String)params.get(1),(String)params.get(2),(String)params.get(3),(String)params.get(4),session);
			// The success message is whatever Definition.toString produces, so changing that
			// method changes the text the administrator sees.
			return new CommandResult(CommandResult.SUCCESS,definition.toString());
		} catch(RhapsodyException re) {
			return new CommandResult(CommandResult.FAIL,re.getMessage());
		}
		
	}

	public boolean isAuditable() {
		return true;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		// Uses its own five key values, which are not shared with any other command class shown
		// here.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 47;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
