/*
 * Defines an administration command that removes a defined property from a route, passing four
 * string parameters and the session to StateManager.deleteDefinedPropertyFromRoute. verifyParams
 * checks for exactly four String entries, and doExecute casts the same positions again, so it
 * depends on those checks having passed. A RhapsodyException becomes a FAIL result with its
 * message, and success yields SUCCESS with no message. Names and help text come from
 * decodeXorString, and isAuditable reports true.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

public class DeleteDefinedPropertyFromRouteCommand implements CommandType {
    @Override
    public String getLiteralCommandName() {
        return decodeXorString("");
    }

    @Override
    public String getName() {
        return decodeXorString("");
    }

    @Override
    public String getHelpString() {
        // Help text is the literal command name followed by a decoded usage suffix.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(getLiteralCommandName());
        stringBuffer.append(decodeXorString(""));
        return stringBuffer.toString();
    }

    @Override
    public void verifyParams(List list) throws InvalidCommandParamsException {
        // Four entries are required; three or five are rejected before any type check.
        if (list.size() != 4) {
            throw new InvalidCommandParamsException();
        }
        // The casts only trigger ClassCastException for a non-String element; null elements pass,
        // because casting null never throws.
        try {
            // each parameter must be a String
            String param0 = (String) list.get(0);
            String param1 = (String) list.get(1);
            String param2 = (String) list.get(2);
            String param3 = (String) list.get(3);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    @Override
    public CommandResult doExecute(List list, AdministrationSession administrationSession) {
        try {
            // Entries 0 to 3 are passed in list order, followed by the session, so the caller's
            // parameter order must match the state manager's argument order.
            StateManager.getInstance().deleteDefinedPropertyFromRoute((String) list.get(0), (String) list.get(1), (String) list.get(2), (String) list.get(3), administrationSession);
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (RhapsodyException e) {
            // Only RhapsodyException is mapped to FAIL; a runtime exception from the casts or the
            // call propagates to the caller.
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    @Override
    public boolean isAuditable() {
        return true;
    }

    // Reverses the XOR masking applied to embedded string constants.
    private static String decodeXorString(String xorString) {
        // Empty input is returned unchanged, so length is at least 1 below.
        if (xorString.length() == 0) return xorString;
        char[] xorChars = xorString.toCharArray();
        int length = xorChars.length;
        // For one character this starts false and that character is transformed immediately;
        // otherwise the outer else branch clears it before each index.
        boolean checkEnd = length > 1;
        int i = 0;
        while (true) {
            if (!checkEnd) {
                char[] target = xorChars;
                int position = i;
                while (true) {
                    char c = target[position];
                    int xorInt;
                    // Key selection by i % 5: index 2 takes the case 2 value, 106, and index 12
                    // gives 12 % 5 = 2 and takes it too.
                    switch (i % 5) {
                        case 0:
                            xorInt = 7;
                            break;
                        case 1:
                            xorInt = 89;
                            break;
                        case 2:
                            xorInt = 106;
                            break;
                        case 3:
                            xorInt = 63;
                            break;
                        default:
                            xorInt = 64;
                            break;
                    }
                    target[position] = (char) (c ^ xorInt);
                    i++;
                    // Always true once past the empty-input return, so the inner loop transforms
                    // one character and yields to the outer bounds check.
                    checkEnd = length != 0;
                    if (checkEnd) {
                        break;
                    }
                    target = xorChars;
                    position = length;
                }
            } else if (i >= length) {
                return new String(xorChars);
            } else {
                checkEnd = false;
            }
        }
    }
}
