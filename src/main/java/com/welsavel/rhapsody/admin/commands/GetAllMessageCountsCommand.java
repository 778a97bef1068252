/*
 * Administration command that takes no parameters and returns the state manager's message counts
 * as the payload of a SUCCESS result. verifyParams rejects any non-empty list, and doExecute
 * ignores both params and session. An exception from the state manager is caught and reported as
 * FAIL. Its message is the exception text placed between two pieces produced by the private XOR
 * helper. The command is not audited, and its help text is only its literal name.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Command that returns all message tracking counts held by the state manager.
 *
 */
public class GetAllMessageCountsCommand implements CommandType
{

    public GetAllMessageCountsCommand()
    {
    }

    public void verifyParams(List params) throws InvalidCommandParamsException
    {
        // Any parameter at all is an error, so a list with one or more entries is rejected.
        if (params.size() != 0)
        {
            throw new InvalidCommandParamsException();
        }
    }

    public String getName()
    {
        return decode("");
    }

    public String getLiteralCommandName()
    {
        return decode("");
    }

    /**
     * Implemen the actual execution work for the command
     *
     * @param params AdministrationSession passes any parameters to the command.
     * @param session AdministrationSession object for the command request.
     *
     * @return CommandResult The result of the command execution.
     */
    public CommandResult doExecute(List params, AdministrationSession session)
    {
        try
        {
            // The counts object is passed through unchanged, so its type is whatever
            // getAllMessageCounts returns.
            return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getAllMessageCounts());
        }
        catch (Exception e)
        {
            // The failure text is built as prefix + message + suffix. If getMessage() returns
            // null, Java string concatenation inserts the word null in the middle.
            return new CommandResult(CommandResult.FAIL, decode("")
                    + e.getMessage() + decode(""));
        }
    }

    public String getHelpString()
    {
        // Unlike the other commands, which append a usage suffix, this help text is the literal
        // command name alone.
        return getLiteralCommandName();
    }

    public boolean isAuditable()
    {
        return false;
    }

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded)
    {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // A single character skips straight to the XOR step. Longer input enters through the end
        // check, which only clears the flag while index is 0.
        if (length <= 1)
        {
            checkEnd = 0;
        }
        else
        {
            checkEnd = 1;
        }
        while (true)
        {
            if (checkEnd != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true)
            {
                char current = buffer[position];
                int key;
                // The key cycles with period 5: positions 0 to 4 use 31, 57, 126, 12 and 46, and
                // position 5 starts again at 31.
                switch (index % 5)
                {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 12;
                        break;
                    default:
                        key = 46;
                        break;
                }
                // XOR undoes itself, so the same key cycle applied to the output gives back the
                // original characters.
                buffer[position] = (char) (current ^ key);
                index++;
                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }
}
