/*
 * Admin command, built on AbstractCommandBase, that checks whether the calling session may write
 * filter types and encodes the answer in its return value. execute returns null when
 * StateManager.getFilterTypesPermission(session) is true and a decoded string otherwise.
 * verifyParams rejects any parameter. Unlike the other commands beside it, it reports itself as
 * auditable.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetFilterTypesWritePermissionCommand extends AbstractCommandBase {

    public Object execute(List parameters, AdministrationSession session) {
        // The session is handed to the permission check, so two sessions can get different
        // answers. The parameter list is never read.
        if (StateManager.getInstance().getFilterTypesPermission(session)) {
            // User has permission. Return null.
            return null;
        } else {
            // User does not have permission. Return a non-null result.
            return decode("");
        }
    }

    public void verifyParams(List paramsList) throws InvalidCommandParamsException {
        // Only an empty list is accepted, so any parameter fails validation.
        if (paramsList.size() != 0) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        return getLiteralCommandName();
    }

    public boolean isAuditable() {
        // This returns true, while the other command classes alongside it return false.
        return true;
    }

    // XORs each character with a key that repeats every five positions.
    private static String decode(final String s1) {
        // This guard is needed because the do-while would otherwise index position 0 of an empty
        // array.
        if (s1.length() == 0) return s1;
        char[] chars = s1.toCharArray();
        final int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key is chosen by index modulo 5, so index 3 uses the fourth case and index 10
            // wraps around to the first.
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
