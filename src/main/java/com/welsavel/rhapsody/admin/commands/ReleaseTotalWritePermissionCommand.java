/*
 * Releases the total write permission for the issuing session through StateManager. It takes no
 * parameters: verifyParams rejects any non-empty list, and execute ignores params and returns the
 * StateManager result directly.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class ReleaseTotalWritePermissionCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession creator) {
        // Only the session is passed, so the release concerns whatever StateManager holds for that
        // session.
        return StateManager.getInstance().releaseTotalPermission(creator);
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // A single parameter is already enough to make the call invalid.
        if (params.size() != 0)
            throw new InvalidCommandParamsException();
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        // Help text is just the literal command name, with no suffix appended.
        return getLiteralCommandName();
    }


    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input returns immediately, which guards the do-while from indexing an empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The key cycles every five positions, and XOR with the same key is its own inverse.
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
