/*
 * Removes tracking from one route, named by the sole parameter, through
 * StateManager.deleteTrackedRoute with the caller's session. The outcome becomes a CommandResult.
 * verifyParams allows exactly one String parameter.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

public class DeleteRouteToTrackCommand implements CommandType {
    public String getLiteralCommandName() {
        return unscramble("");
    }

    public String getName() {
        return unscramble("");
    }

    public String getHelpString() {
        return new StringBuffer().append(getLiteralCommandName()).append(unscramble("")).toString();
    }

    public void verifyParams(List paramList)
            throws InvalidCommandParamsException {
        // Rejects zero parameters or more than one. The cast below only checks the type and turns
        // a failure into InvalidCommandParamsException.
        if (paramList.size() != 1) throw new InvalidCommandParamsException();
        try {
            String routeName = (String) paramList.get(0);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List paramList,
                                   AdministrationSession session) {
        try {
            String routeName = (String) paramList.get(0);
            StateManager.getInstance().deleteTrackedRoute(routeName, session);
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (RhapsodyException e) {
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    public boolean isAuditable() {
        return true;
    }

    // XORs each character with a five-value repeating key
    private static String unscramble(String unscramble) {
        // An empty string is returned unchanged so the loop never indexes an empty array.
        if (unscramble.length() == 0) return unscramble;
        char chars[] = unscramble.toCharArray();
        int seed = chars.length;
        int n = 0;
        do {
            int cc = ((int) (chars[n]));
            int seed2 = (n % 5);
            // Positions 0 and 1 both use 43, so the two leading characters are XORed with the same
            // value. Position 2 uses 21.
            cc ^= (seed2 == 0) ? 43 :
                   ((seed2 == 1) ? 43 :
                    ((seed2 == 2) ? 21 : ((seed2 == 3) ? 74 : 4)));
            chars[n] = (char) cc;
            ++n;
        } while (n < seed);

        return new String(chars);
    }
}
