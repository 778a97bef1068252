/*
 * Administration command that asks the state manager singleton for the configuration file named by
 * its single string parameter and wraps the answer in a command result. The returned object also
 * decides the status: a String is treated as error text and reported as FAIL, while any other
 * object goes back as the SUCCESS payload. verifyParams enforces the one-String shape that
 * doExecute relies on when it casts. The command is not audited, and its textual names come from a
 * private XOR helper.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class DownloadConfigFileCommand implements CommandType {

    public DownloadConfigFileCommand() {
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    /**
     * {@inheritDoc}
     */    
    public String getLiteralCommandName() {
        return decode("");
    }
    
    /**
     * Implemen the actual execution work for the command 
     * 
     * @param params
     * @param session
     * @return
     */
    public CommandResult doExecute(List params, AdministrationSession session) {
        // No try/catch surrounds this call. An exception from the state manager or from the cast
        // therefore leaves doExecute instead of becoming a FAIL result.
        Object result = StateManager.getInstance().downloadConfigFile((String)params.get(0));
        // A returned String becomes FAIL with that same String as the payload. A byte array or any
        // other object becomes SUCCESS. Null is not an instance of String, so a null result also
        // counts as SUCCESS.
        if(result instanceof String)
            return new CommandResult(CommandResult.FAIL, result);
        return new CommandResult(CommandResult.SUCCESS, result);
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
     
        // Exactly one parameter is accepted, so an empty list or any extra argument fails here
        // before the cast runs.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        try {    
            // The assignment only forces a ClassCastException for a non-String element, which is
            // then rethrown as the command's own exception.
            String fileName = (String) params.get(0);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        return false;
    }

    /**
     * Get the name of this command
     * @return The command name. Will not be null.
     */
    public String getName() {
        return decode("");
    }

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // Input longer than one character starts at the outer end check. A single character goes
        // straight to the XOR step.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true) {
                char current = buffer[position];
                int key;
                // Keys rotate every five positions: positions 0 to 4 use 31, 15, 40, 99 and 67,
                // and position 5 starts over at 31.
                switch (index % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 99;
                        break;
                    default:
                        key = 67;
                        break;
                }
                // Because XOR reverses itself, running the same rotating keys over the output
                // would restore the input.
                buffer[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }
}
