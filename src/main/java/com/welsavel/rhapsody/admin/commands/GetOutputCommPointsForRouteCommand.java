/*
 * Answers an administration request for the output communication points of one route. A single
 * String route name is validated by verifyParams. doExecute then fetches one property of that
 * route from the StateManager singleton, using a decoded key, and returns it as SUCCESS. Any
 * exception in the lookup becomes a FAIL result that embeds the exception message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Command that retrieves the output communication points of the specified
 * route.
 */
public class GetOutputCommPointsForRouteCommand implements CommandType {

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // The list must hold exactly one element.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }

        try {
            // This cast fails only for a non-String element, and that failure is rethrown as
            // InvalidCommandParamsException.
            String name = (String) params.get(0);
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // The property key passed here is the only thing that sets this apart from the
            // input-points and filter commands, which call the same method.
            return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance()
                .getRouteObjectProperty((String) params.get(0), 
                decodeString("")));
        }

        catch (Exception e) {
            // An exception message of null is concatenated as the text null.
            return new CommandResult(CommandResult.FAIL, decodeString("") + e.getMessage() + decodeString(""));
        }
    }

    public String getName() {
        return decodeString("");
    }

    public String getHelpString() {
        return getLiteralCommandName() +
               decodeString("");
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public boolean isAuditable() {
        return false;
    }

    // Decodes an obfuscated string by XOR-ing each character with a repeating five-value key
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The switch picks one of five keys by position; character 12 uses the key for 12 % 5
            // = 2, which is 29.
            switch (i % 5) {
                case 0: key = 126; break;
                case 1: key = 127; break;
                case 2: key = 29; break;
                case 3: key = 15; break;
                default: key = 67; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
