package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Command that loads a filter manager configuration.
 * 
 * Params:
 * (String) Configuration passed on to StateManager.loadFilterManagerConfiguration
 */
public class LoadFilterManagerConfigCommand extends AbstractCommandBase {

    /**
     * Execute
     */
    public Object execute(List params, AdministrationSession session) {
      return StateManager.getInstance().
                  loadFilterManagerConfiguration((String)params.get(0), session);
    }

    /**
     * Verify params
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        try {
            // The cast checks that the parameter is a String
            String name = (String) params.get(0);
        } catch (ClassCastException cce) {
            throw new InvalidCommandParamsException();
        }
    }

    /**
     * Return literal command name
     */
    public String getLiteralCommandName() {
        return decodeString("");
    }

    /**
     * @return CmdName
     */
    public String getName() {
        return decodeString("");
    }

    /**
     * @return Help
     */
    public String getHelpString() {
        return getLiteralCommandName() + decodeString("");
    }

    //COMMENTS:  Define whether this command should be audited or not
    public boolean isAuditable() {
      return true;
    }

    // Reverses the XOR masking of the string constants
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x4d;
                    break;
                case 1:
                    chars[i] ^= 0x53;
                    break;
                case 2:
                    chars[i] ^= 0x45;
                    break;
                case 3:
                    chars[i] ^= 0x7a;
                    break;
                default:
                    chars[i] ^= 0x66;
                    break;
            }
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
