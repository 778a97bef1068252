/*
 * Releases the write permission on one named communication point for the given session, through
 * the StateManager singleton. verifyParams admits exactly one String argument, which execute then
 * reads at index 0.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class ReleaseCommPointWritePermissionCommand extends
		AbstractCommandBase
{
	private static final String NAME = decode("");

	private static final String LITERAL_NAME = decode("");

	/**
	 * A non-String element makes the cast throw and is reported as InvalidCommandParamsException.
	 * A null element is accepted.
	 */
	public void verifyParams(List l) throws InvalidCommandParamsException
	{
		if (l.size() != 1)
			throw new InvalidCommandParamsException();
		String name = null;
		try
		{
			name = (String) l.get(0);
		} catch (ClassCastException e)
		{
			throw new InvalidCommandParamsException();
		}
	}

	public Object execute(List l, AdministrationSession t)
	{
		// The StateManager result is returned to the caller unchanged.
		return StateManager.getInstance()
				.releaseWritePermissionForCommunicationPoint(
						(String) l.get(0), t);
	}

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
		// Appends a decoded suffix to the literal name.
		return getLiteralCommandName() + decode("");
	}

	public boolean isAuditable()
	{
		return true;
	}

	// Decodes an obfuscated string literal with a repeating five-value XOR key.
	private static String decode(String s)
	{
		// Keys repeat every five characters, so index 6 uses 6 % 5 = 1 and key 71.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 111;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 54;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
