/*
 * Admin command that accepts exactly one String parameter and, when executed, returns a decoded
 * constant string without reading the parameter or calling any manager. Help text is the literal
 * command name followed by a second decoded string.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class StartFilterCommand extends AbstractCommandBase
{
	public String getName()
	{
		return decodeXor("");
	}

	public String getLiteralCommandName()
	{
		return decodeXor("");
	}

	public void verifyParams(List params) throws InvalidCommandParamsException
	{
		if(params.size() != 1)
		{
			throw new InvalidCommandParamsException();
		}
		// A non-String first parameter throws ClassCastException on this cast and is reported as
		// InvalidCommandParamsException.
		try
		{
			String countPath = (String)params.get(0);
		}
		catch(ClassCastException e)
		{
			throw new InvalidCommandParamsException();
		}
	}

	public Object execute(List params, AdministrationSession session)
	{
		return decodeXor("");
	}

	public String getHelpString()
	{
		return getLiteralCommandName() + decodeXor("");
	}

	public boolean isAuditable()
	{
		return true;
	}

	// XOR-decodes the string with a five-value rotating key
	private static String decodeXor(String value)
	{
		// The do-while runs its body before testing i, so empty input must return here. Each char
		// is XORed with the key value at i%5, e.g. index 4 uses 0x27.
		if (value.length() == 0) return value;
		char[] carr = value.toCharArray();
		int clen = carr.length;
		int i = 0;
		do
	    {
			carr[i] = (char)(carr[i] ^ (i%5==0 ? 0x3e : i%5==1 ? 0x68 : i%5==2 ? 0x5a : i%5==3 ? 0x35 : 0x27));
			i++;
	    }
		while(i < clen);
		return new String(carr);
	}
}
