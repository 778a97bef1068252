/*
 * Same flow as the system-variables command, but a decoded Map goes to
 * StateManager.setSystemVariablesConfigValues with the session instead. verifyParams requires
 * exactly one String parameter, which doExecute then casts and decodes with
 * StringUtils.decodeObject. Any exception, including the RhapsodyException raised for a non-Map
 * value, is caught and returned as a FAIL result carrying its message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.StringUtils;

import java.util.List;
import java.util.Map;

public class SetSystemVariablesConfigValues implements CommandType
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
		return getLiteralCommandName();
	}

	public void verifyParams(List params) throws InvalidCommandParamsException
	{
		if(params.size() != 1)
		{
			throw new InvalidCommandParamsException();
		}
		if(!(params.get(0) instanceof String))
		{
			throw new InvalidCommandParamsException();
		}
	}

	public CommandResult doExecute(List params, AdministrationSession session)
	{
		try
		{
			Object      object = StringUtils.decodeObject((String)params.get(0));
			// A null decoded value is not a Map, so the else branch hits NullPointerException at
			// getClass, which the catch also reports as FAIL.
			if(object instanceof Map)
			{
				StateManager.getInstance().setSystemVariablesConfigValues(session,(Map)object);
				return new CommandResult(CommandResult.SUCCESS, null);
			}
			else
			{
				throw new RhapsodyException(decodeXor("")+object.getClass().getName());
			}
		}
		catch(Exception e)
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
		// The do-while would touch index 0 of an empty array, so empty input returns early. The
		// key cycles every five chars, e.g. index 6 gives 6%5 = 1 and uses 0x14.
		if (value.length() == 0) return value;
		char[] carr = value.toCharArray();
		int clen = carr.length;
		int i = 0;
		do
	    {
			carr[i] = (char)(carr[i] ^ (i%5==0 ? 0x56 : i%5==1 ? 0x14 : i%5==2 ? 0x72 : i%5==3 ? 0x27 : 0x79));
			i++;
	    }
		while(i < clen);
		return new String(carr);
	}
}
