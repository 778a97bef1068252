/*
 * Reports when a named configuration file was last modified. verifyParams requires a single String
 * file identifier. doExecute asks the StateManager singleton for a long timestamp and returns it
 * as decimal text. A timestamp of zero is reported as a warning with no text. This command has no
 * try/catch, so an exception from the lookup propagates to the caller rather than becoming a FAIL
 * result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Retrieves the timestamp for the last modification to specified configuration file.
 */
public class GetLastModifiedConfigFileCommand implements CommandType {

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Only a single argument is accepted.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }

        // The cast checks only the element type; a null element passes, since null casts to
        // String.
        try {
            // Parameters 0 should be string
            String value = (String)params.get(0);
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        // There is no exception handling here, so a failure inside getLastModifiedForConfigFile
        // reaches whoever invoked doExecute.
        long timestamp = StateManager.getInstance().getLastModifiedForConfigFile((String)params.get(0));

        // A timestamp of exactly 0 yields SUCCESS_WARN with no text, rather than SUCCESS with the
        // digit 0.
        if (timestamp == 0) {
            return new CommandResult(CommandResult.SUCCESS_WARN, "");
        }

        // Long.toString renders the value in decimal, so a timestamp of 12345 becomes the
        // five-character string 12345.
        return new CommandResult(CommandResult.SUCCESS, new Long(timestamp).toString());
    }

    public String getName() {
        return decodeString("");
    }

    public String getHelpString() {
        return getLiteralCommandName() +
               decodeString("");
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public boolean isAuditable() {
        return false;
    }

    // Decodes an obfuscated string by XOR-ing each character with a repeating five-value key
    private static String decodeString(String encoded) {
        // The length guard comes first because the loop below is a do-while, and its body would
        // fail on an empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 22; break;
                case 1: key = 68; break;
                case 2: key = 119; break;
                case 3: key = 125; break;
                default: key = 114; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
