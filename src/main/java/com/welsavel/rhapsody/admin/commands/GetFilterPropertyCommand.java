/*
 * Admin command that reads a filter object property through the StateManager singleton and returns
 * it with status 200. It takes one or two String parameters: element 0 is always passed as the
 * first argument, and element 1 as the second, or null when it is absent. verifyParams enforces
 * the count and the String type of each element present. doExecute turns any exception into a FAIL
 * result whose text wraps the message in decoded strings. The command is not auditable.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetFilterPropertyCommand implements CommandType {

    public CommandResult doExecute(List paramsList, AdministrationSession session) {
        try {
            // Null stands in for the missing second parameter: with a list of size 1,
            // getFilterObjectProperty receives (element 0, null), and with size 2 it receives both
            // elements.
            String filterID = null;
            if (paramsList.size() == 2) {
                filterID = (String) paramsList.get(1);
            }
            return new CommandResult(
                200,
                StateManager.getInstance().getFilterObjectProperty((String) paramsList.get(0), filterID));
        } catch (Exception e) {
            // Every exception, including a failed cast, becomes a FAIL result; a null message
            // appears as the text "null".
            return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
        }
    }

    public void verifyParams(List paramsList) throws InvalidCommandParamsException {
        // Only sizes 1 and 2 pass, so an empty list or one with three or more elements is
        // rejected.
        if (paramsList.size() != 2 && paramsList.size() != 1) {
            throw new InvalidCommandParamsException();
        } else {
            try {
                // The casts run only to test the types: a ClassCastException on either element
                // becomes InvalidCommandParamsException, and the second element is checked only
                // when it exists.
                String name = (String) paramsList.get(0);
                if (paramsList.size() == 2) {
                    String scopeName = (String) paramsList.get(1);
                }
            } catch (ClassCastException e) {
                throw new InvalidCommandParamsException();
            }
        }
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    public boolean isAuditable() {
        return false;
    }

    // XORs each character with a key that repeats every five positions.
    private static String decode(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // For index 5, 5 % 5 = 0 reuses the first key, so the five keys cycle across the whole
            // string.
            switch (index % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
