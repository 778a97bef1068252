package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Command that halts a route.
 * 
 * Params:
 * (String) Name of the route to stop running
 * (String) Boolean flag passed on to StateManager.stopRoute
 */
public class HaltRouteCommand extends AbstractCommandBase {

    /**
     * Execute
     */
    public Object execute(List params, AdministrationSession session) {
        return StateManager.getInstance().stopRoute((String) params.get(0),
            session, Boolean.valueOf(((String)params.get(1))));
    }

    /**
     * Verify params
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 2) {
            throw new InvalidCommandParamsException();
        }
        try {
            // The casts check that both parameters are Strings
            String name = (String) params.get(0);
            Boolean.valueOf(((String)params.get(1))).booleanValue();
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
                    chars[i] ^= 0x48;
                    break;
                case 1:
                    chars[i] ^= 0x75;
                    break;
                case 2:
                    chars[i] ^= 0x57;
                    break;
                case 3:
                    chars[i] ^= 0x2a;
                    break;
                default:
                    chars[i] ^= 0x7e;
                    break;
            }
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

  }
