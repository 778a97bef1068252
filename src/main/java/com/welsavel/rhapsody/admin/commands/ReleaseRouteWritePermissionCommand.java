/*
 * Gives up the write permission held on one named route by delegating to StateManager with the
 * issuing session. verifyParams demands exactly one String parameter. execute relies on that check
 * having run, because it reads index 0 with no bounds or type check of its own. It returns the
 * StateManager result as it is.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class ReleaseRouteWritePermissionCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession creator) {
        String routeName = (String) params.get(0);

        // The route name and the issuing session go to StateManager, and the object it returns
        // becomes the command result unchanged.
        return StateManager.getInstance().releaseWritePermissionForRoute(routeName, creator);
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly one element is allowed: an empty list, or two or more parameters, is rejected
        // before the cast is tried.
        if (params.size() != 1)
            throw new InvalidCommandParamsException();

        try {
            // The cast raises ClassCastException for a non-String route name, which the catch maps
            // to InvalidCommandParamsException.
            String routName = (String) params.get(0);
        }
        catch (ClassCastException e) {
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
        // Help text is the literal command name followed by a constant suffix.
        return getLiteralCommandName() + decode("");
    }


    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input is returned as is, because the do-while would otherwise read index 0 of an
        // empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // Each character is XORed with one of five keys chosen by its position modulo 5.
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
