/*
 * Asks StateManager to reload modules and always returns null as the command result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class ReloadModules extends AbstractCommandBase {

    public Object execute(
        List params,
        AdministrationSession creator) {
        // Nothing here catches exceptions from reloadModules, so any that are thrown reach the
        // caller.
        StateManager.getInstance().reloadModules();
        return null;
    }

    /**
     * Any parameter list passes, including a non-empty one, and execute never reads the
     * parameters.
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        // Help text is the literal command name alone.
        return getLiteralCommandName();
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input returns early so that the do-while never indexes an empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The XOR key depends on the character's position modulo 5.
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
