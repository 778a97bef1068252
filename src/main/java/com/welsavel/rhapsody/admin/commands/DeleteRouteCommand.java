/*
 * Deletes one route by name through StateManager. Unlike its sibling commands, it extends
 * AbstractCommandBase and implements execute. It returns whatever StateManager.deleteRoute gives
 * back instead of building a CommandResult itself.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class DeleteRouteCommand extends AbstractCommandBase {
    public Object execute(List paramList, AdministrationSession session) {
        String name = (String) paramList.get(0);
        // Exceptions from deleteRoute are not caught here, so handling them is left to whoever
        // calls execute. The session is passed through with a fixed true argument.
        return StateManager.getInstance().deleteRoute(name, session, true);
    }

    public void verifyParams(List paramList)
            throws InvalidCommandParamsException {
        // Exactly one parameter is allowed. The cast only turns a non-String value into
        // InvalidCommandParamsException.
        if (paramList.size() != 1) throw new InvalidCommandParamsException();
        try {
            String param = (String) paramList.get(0);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getLiteralCommandName() {
        return unscramble("");
    }

    public String getName() {
        return unscramble("");
    }

    public String getHelpString() {
        return new StringBuffer().append(getLiteralCommandName()).append(unscramble("")).toString();
    }

    public boolean isAuditable() {
        return true;
    }

    // XORs each character with a five-value repeating key
    private static String unscramble(String unscramble) {
        // Returning early on empty input keeps the do-while from reading chars[0].
        if (unscramble.length() == 0) return unscramble;
        char chars[] = unscramble.toCharArray();
        int seed = chars.length;
        int n = 0;
        do {
            int cc = ((int) (chars[n]));
            int seed2 = (n % 5);
            // For example, position 3 is XORed with 44, and position 8 uses the same entry because
            // 8 % 5 = 3.
            cc ^= (seed2 == 0) ? 27 :
                   ((seed2 == 1) ? 37 :
                    ((seed2 == 2) ? 100 : ((seed2 == 3) ? 44 : 28)));
            chars[n] = (char) cc;
            ++n;
        } while (n < seed);

        return new String(chars);
    }
}
