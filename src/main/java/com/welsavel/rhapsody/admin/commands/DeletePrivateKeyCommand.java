/*
 * Removes one private key, named by the single parameter, through the platform's security manager
 * and reports the outcome as a CommandResult. verifyParams enforces exactly one String parameter
 * before doExecute runs.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

public class DeletePrivateKeyCommand implements CommandType {
    public String getHelpString() {
        return new StringBuffer().append(getLiteralCommandName()).append(unscramble("")).toString();
    }

    public CommandResult doExecute(List paramList,
                                   AdministrationSession session) {
        try {
            // The fully qualified name is needed because java.lang.SecurityManager is imported
            // implicitly and would otherwise be the class used.
            com.welsavel.rhapsody.security.SecurityManager.getInstance().deletePrivateKey((String)paramList.get(0));
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (Exception e) {
            LogManager.getSystemLog().error(unscramble(""), e);
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    public String getLiteralCommandName() {
        return unscramble("");
    }

    public void verifyParams(List paramList)
            throws InvalidCommandParamsException {
        // Rejects zero parameters or more than one. The cast below exists only to turn a
        // non-String value into InvalidCommandParamsException.
        if (paramList.size() != 1)
            throw new InvalidCommandParamsException();
        try {
            String param = (String)paramList.get(0);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getName() {
        return unscramble("");
    }

    public boolean isAuditable() {
        return true;
    }

    // XORs each character with a five-value repeating key
    private static String unscramble(String unscramble) {
        // An empty string returns at once, so the do-while never indexes an empty array.
        if (unscramble.length() == 0) return unscramble;
        char chars[] = unscramble.toCharArray();
        int seed = chars.length;
        int n = 0;
        do {
            int cc = ((int) (chars[n]));
            int seed2 = (n % 5);
            // The key differs from the sibling commands: position 4, for example, is XORed with
            // 61, and position 9 also uses entry 9 % 5 = 4.
            cc ^= (seed2 == 0) ? 19 :
                   ((seed2 == 1) ? 69 :
                    ((seed2 == 2) ? 18 : ((seed2 == 3) ? 34 : 61)));
            chars[n] = (char) cc;
            ++n;
        } while (n < seed);

        return new String(chars);
    }
}
