/*
 * Returns license information from the LicenseManager singleton. The command takes no parameters.
 * It signals success with status 200 and, when the call throws, returns status 400 with the
 * exception message between two decoded strings. The help text is the command name alone, since
 * there are no arguments to describe.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.security.LicenseManager;

import java.util.List;

/**
 * Command that returns the license information. Takes no parameters.
 */
public class GetLicenseInfoCommand implements CommandType {

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Any argument at all is rejected; only an empty list passes.
        if (params.size() != 0) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // Status codes are passed as plain numbers, 200 here and 400 in the catch, not as
            // CommandResult constants.
            return new CommandResult(200, LicenseManager.getInstance().getLicenseInfo());
        }
        catch (Exception e) {
            return new CommandResult(400, decodeString("") + e.getMessage() + decodeString(""));
        }
    }

    public String getName() {
        return decodeString("");
    }

    public String getHelpString() {
        // Unlike the route commands, no suffix is appended to the name.
        return getLiteralCommandName();
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public boolean isAuditable() {
        return false;
    }

    // Decodes an obfuscated string by XOR-ing each character with a repeating five-value key
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The key repeats every five characters: index 3 uses 39 and index 8 uses 39 again.
            switch (i % 5) {
                case 0: key = 14; break;
                case 1: key = 35; break;
                case 2: key = 3; break;
                case 3: key = 39; break;
                default: key = 15; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
