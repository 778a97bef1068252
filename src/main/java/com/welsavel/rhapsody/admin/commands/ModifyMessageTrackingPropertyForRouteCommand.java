/*
 * Changes a message tracking property on a route through the StateManager singleton. It takes a
 * route name, a property name, property values and an optional condition. verifyParams accepts
 * three or four String arguments, and doExecute branches on the same count: a four-element list
 * passes the condition, and a three-element list passes null. Any RhapsodyException from the state
 * manager becomes a FAIL result carrying its message instead of propagating.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

public class ModifyMessageTrackingPropertyForRouteCommand implements
		CommandType
{
	private static final String NAME = decode("");

	private static final String LITERAL_NAME = decode("");

	public String getLiteralCommandName()
	{
		return LITERAL_NAME;
	}

	public String getName()
	{
		return NAME;
	}

	public String getHelpString()
	{
		return getLiteralCommandName() + decode("");
	}

	public void verifyParams(List l) throws InvalidCommandParamsException
	{
		// Sizes other than 3 or 4 are rejected. Each present element must be a String or null,
		// because a failing cast becomes InvalidCommandParamsException.
		if ((l.size() != 4) && (l.size() != 3))
			throw new InvalidCommandParamsException();
		String routeName = null;
		String propertyName = null;
		String propertyValues = null;
		String condition = null;
		try
		{
			routeName = (String) l.get(0);
			propertyName = (String) l.get(1);
			propertyValues = (String) l.get(2);
			if (l.size() == 4) // condition is optional
				condition = (String) l.get(3);
		} catch (ClassCastException e)
		{
			throw new InvalidCommandParamsException();
		}

	}

	public CommandResult doExecute(List l, AdministrationSession t)
	{
		try
		{
			if (l.size() == 4)
			{
				// condition is specified 
				StateManager.getInstance()
						.modifyMessageTrackingPropertyForRoute(
								(String) l.get(0), (String) l.get(1),
								(String) l.get(2), (String) l.get(3), t);
				// When the static abortLoops flag on DeleteTrackCommand is set, the property is
				// modified a second time with a null condition, right after the conditional call.
				if (DeleteTrackCommand.abortLoops) {
				StateManager.getInstance()
						.modifyMessageTrackingPropertyForRoute(
								(String) l.get(0), (String) l.get(1),
								(String) l.get(2), null, t);
				}
			} else
			{
				// condition is empty
				StateManager.getInstance()
						.modifyMessageTrackingPropertyForRoute(
								(String) l.get(0), (String) l.get(1),
								(String) l.get(2), null, t);
			}
			// Reached only if every StateManager call returned without throwing RhapsodyException.
			return new CommandResult(CommandResult.SUCCESS, null);
		} catch (RhapsodyException e)
		{
			// RhapsodyException indicate a failure
			return new CommandResult(CommandResult.FAIL, e.getMessage());
		}

	} // end of doExecute

	public boolean isAuditable()
	{
		return true;
	}

	// Decodes an obfuscated string literal with a repeating five-value XOR key.
	private static String decode(String s)
	{
		// Characters are XORed with the keys 114, 99, 83, 85 and 38 in turn, and the sequence
		// restarts at index 5.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 114;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 38;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
