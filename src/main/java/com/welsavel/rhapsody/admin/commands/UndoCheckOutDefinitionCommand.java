/*
 * Admin command that undoes the check-out of a definition, given a definition name, a version and
 * an optional force value. All three are Strings and are passed in that order, with the session,
 * to StateManager.undoCheckOutDefinition. verifyParams accepts only two or three parameters, so
 * doExecute's casts are already checked. A RhapsodyException from the manager becomes a FAIL
 * result carrying its message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

public class UndoCheckOutDefinitionCommand implements CommandType
{
	public String getLiteralCommandName()
	{
		return decodeXor("");
	}

	public String getName()
	{
		return decodeXor("");
	}

	public String getHelpString()
	{
		return getLiteralCommandName() + decodeXor("");
	}

	public void verifyParams(List params) throws InvalidCommandParamsException
	{
		if(!(params.size() == 2 || params.size() == 3))
		{
			throw new InvalidCommandParamsException();
		}
		try
		{
			String defName = (String)params.get(0);
			String version = (String)params.get(1);
			// The third parameter is checked only when present, so a two-element list passes with
			// no force value.
			if(params.size() == 3)
			{
				String force = (String)params.get(2);
			}
		}
		catch(ClassCastException e)
		{
			throw new InvalidCommandParamsException();
		}
	}

	public CommandResult doExecute(List params, AdministrationSession session)
	{
		try
		{
			String force  = null;
			// With two parameters, force stays null, which the manager receives as the absent
			// option.
			if(params.size() == 3)
			{
				force = (String)params.get(2);
			}
			StateManager.getInstance().undoCheckOutDefinition((String)params.get(0), (String)params.get(1), force, session);
			return new CommandResult(CommandResult.SUCCESS, null);
		}
		catch(RhapsodyException e)
		{
			return new CommandResult(CommandResult.FAIL, e.getMessage());
		}
	}

	public boolean isAuditable()
	{
		return true;
	}

	// XOR-decodes the string with a five-value rotating key
	private static String decodeXor(String value)
	{
		// The early return keeps the do-while from reading index 0 of an empty array. Index 9
		// gives 9%5 = 4 and uses 0x57.
		if (value.length() == 0) return value;
		char[] carr = value.toCharArray();
		int clen = carr.length;
		int i = 0;
		do
	    {
			carr[i] = (char)(carr[i] ^ (i%5==0 ? 0x73 : i%5==1 ? 0x44 : i%5==2 ? 0x52 : i%5==3 ? 0x70 : 0x57));
			i++;
	    }
		while(i < clen);
		return new String(carr);
	}
}
