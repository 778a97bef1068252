/*
 * Checks a definition back into StateManager, passing two required string parameters, an optional
 * third and the caller's session. verifyParams accepts only lists of two or three String elements.
 * doExecute reads them by position and passes null for the third when the list holds two. It wraps
 * the outcome as a CommandResult: SUCCESS with no payload, or FAIL carrying the RhapsodyException
 * message. Name and help text are decoded by xorDecode.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

/**
 * Implements the CheckInDefinition command that checks definitions back into
 * StateManager.
 */
public class CheckInDefinitionCommand implements CommandType {

    /**
     * {@inheritDoc}
     */
    public String getLiteralCommandName() {
        return xorDecode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return xorDecode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return (new StringBuffer().append(getLiteralCommandName())
                .append(xorDecode(""))
                .toString());
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List paramsVO)
            throws InvalidCommandParamsException {
        // Sizes 2 and 3 both pass, because positions 0 and 1 are required and position 2 is
        // optional. One element or four are rejected.
        if (paramsVO.size() != 2 && paramsVO.size() != 3)
            throw new InvalidCommandParamsException();

        // The casts only test types. Position 2 is tested only when present, so a two-element list
        // never reaches get(2).
        try {
            String id = (String) paramsVO.get(0);
            String message = (String) paramsVO.get(1);
            if (paramsVO.size() == 3) {
                String name = (String) paramsVO.get(2);
            }
        } catch (ClassCastException ce) {
            throw new InvalidCommandParamsException();
        }

    }

    /**
     * {@inheritDoc}
     */
    public CommandResult doExecute(List paramsVO,
                                   AdministrationSession session) {
        try {
            // name stays null for a two-element list; for example, [id, message] reaches
            // checkInDefinition as (id, message, null, session).
            String name = null;
            if (paramsVO.size() == 3)
                name = (String) paramsVO.get(2);

            // Arguments go in list order (id, message, then the optional name) along with the
            // session for the state manager to use.
            StateManager.getInstance().checkInDefinition(
                    (String) paramsVO.get(0),
                    (String) paramsVO.get(1),
                    name, session);
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (RhapsodyException e) {
            // Only RhapsodyException becomes a FAIL result. Other runtime exceptions, such as a
            // failed cast when the list was not verified, propagate to the caller.
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes a string obfuscated with a repeating five-value XOR key.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters; for example, index 6 gives 6 % 5 = 1 and key
            // 90.
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
