/*
 * Admin command that starts one route, named by its single String parameter, through
 * StateManager.startRoute with the session. execute returns the manager's result unchanged.
 * verifyParams must pass first so the cast in execute cannot fail.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class StartRouteCommand extends AbstractCommandBase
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
		if(params.size() != 1)
		{
			throw new InvalidCommandParamsException();
		}
		// The cast doubles as the type check; a ClassCastException becomes
		// InvalidCommandParamsException.
		try
		{
			String routePath =  (String)params.get(0);
		}
		catch(ClassCastException e)
		{
			throw new InvalidCommandParamsException();
		}
	}

	public Object execute(List params, AdministrationSession session)
	{
		return StateManager.getInstance().startRoute((String)params.get(0), session);
	}

	public boolean isAuditable()
	{
		return true;
	}

	// XOR-decodes the string with a five-value rotating key
	private static String decodeXor(String value)
	{
		// Guards the do-while against indexing an empty array. Index 8 gives 8%5 = 3 and uses
		// 0x55.
		if (value.length() == 0) return value;
		char[] carr = value.toCharArray();
		int clen = carr.length;
		int i = 0;
		do
	    {
			carr[i] = (char)(carr[i] ^ (i%5==0 ? 0x09 : i%5==1 ? 0x6a : i%5==2 ? 0x70 : i%5==3 ? 0x55 : 0x70));
			i++;
	    }
		while(i < clen);
		return new String(carr);
	}
}
