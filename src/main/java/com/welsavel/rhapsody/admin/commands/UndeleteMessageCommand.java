/*
 * Admin command that undeletes one or more messages, each given as a String holding a message
 * number. doExecute parses each number with Long.parseLong and passes it to
 * PersistenceManager.undeleteMessage in list order. The static DeleteTrackCommand.abortLoops flag,
 * shared with that class, can end both loops early. Failures are logged to the system log and
 * returned as a FAIL result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.List;

public class UndeleteMessageCommand implements CommandType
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
		if(params.size() < 1)
		{
			throw new InvalidCommandParamsException();
		}
		try
		{
			// Each element is cast to String so that a non-String throws ClassCastException; if
			// abortLoops is set, the remaining elements go unchecked.
			for(int i=0; i<params.size(); i++)
			{
				String  msgNum = (String)params.get(i);
				if(DeleteTrackCommand.abortLoops)
				{
					break;
				}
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
			for(int i=0; i<params.size(); i++)
			{
				// A non-numeric entry throws NumberFormatException and skips the rest. With "5",
				// "x", "7", message 5 is undeleted, 7 is never tried, and the result is FAIL; the
				// undelete of 5 is not reversed.
				long  msgNum = Long.parseLong((String)params.get(i));
				PersistenceManager.getInstance().undeleteMessage(msgNum);
				// The flag is read after each message is handled, so an abort still returns
				// SUCCESS for a partly processed list.
				if(DeleteTrackCommand.abortLoops)
				{
					break;
				}
			}
			return new CommandResult(CommandResult.SUCCESS, null);
		}
		catch(Exception e)
		{
			LogManager.getSystemLog().error(decodeXor(""), e);
			return new CommandResult(CommandResult.FAIL,decodeXor("")+e.getMessage()+decodeXor(""));
		}
	}

	public boolean isAuditable()
	{
		return true;
	}

	// XOR-decodes the string with a five-value rotating key
	private static String decodeXor(String value)
	{
		// The do-while would index an empty array, so empty input returns here. Index 2 uses 2%5 =
		// 2, the key value 0x32.
		if (value.length() == 0) return value;
		char[] carr = value.toCharArray();
		int clen = carr.length;
		int i = 0;
		do
	    {
			carr[i] = (char)(carr[i] ^ (i%5==0 ? 0x3a : i%5==1 ? 0x16 : i%5==2 ? 0x32 : i%5==3 ? 0x08 : 0x20));
			i++;
	    }
		while(i < clen);
		return new String(carr);
	}
}
