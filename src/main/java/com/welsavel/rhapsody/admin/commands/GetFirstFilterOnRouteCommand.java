/*
 * Answers an administration request for the first filter on a route. verifyParams requires exactly
 * two String arguments, the route name and a selector. doExecute passes both, in list order, to
 * StateManager.getFirstFiltersOnRoute and wraps the returned value in a SUCCESS CommandResult. Any
 * exception from that call is caught and reported as FAIL, with the exception message set between
 * two decoded strings.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Command that retrieves the first filter on the named route, selected by a
 * second parameter.
 */
public class GetFirstFilterOnRouteCommand implements CommandType {

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly two arguments are required; one or three are both rejected.
        if (params.size() != 2) {
            throw new InvalidCommandParamsException();
        }

        try {
            // Parameters 0 and 1 should be strings
            String name = (String) params.get(0);
            // Each cast only tests the element type. If the first cast fails, the second is never
            // reached, but either failure raises the same InvalidCommandParamsException.
            String dType = (String) params.get(1);           
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // The two parameters keep their list order: index 0 is the route name and index 1 the
            // selector, so reordering the list changes which route is queried.
            return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance()
                .getFirstFiltersOnRoute((String)params.get(0), (String)params.get(1)));
        }
        catch (Exception e) {
            // If the exception message is null, concatenation inserts the text null between the
            // two decoded parts.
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
            // The key depends only on the position modulo 5, so characters 0, 5 and 10 all use
            // 127, while character 7 uses 104.
            switch (i % 5) {
                case 0: key = 127; break;
                case 1: key = 11; break;
                case 2: key = 104; break;
                case 3: key = 45; break;
                default: key = 1; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
