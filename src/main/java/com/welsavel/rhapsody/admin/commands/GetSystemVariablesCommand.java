/*
 * Admin command with no parameters that returns the system variables held by the StateManager
 * singleton. verifyParams rejects any parameter list that is not empty, and doExecute passes the
 * StateManager result through as the payload of a SUCCESS CommandResult, or the exception message
 * as the payload of a FAIL result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetSystemVariablesCommand implements CommandType {


    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Any non-empty list is rejected, even one holding only nulls.
        if (params.size() != 0) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getSystemVariables());
        } catch (Exception e) {
            // The payload may be null when the exception carries no message.
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public String getHelpString() {
        // The help text is just the command name, with no usage suffix, since the command takes no
        // parameters.
        return getLiteralCommandName();
    }

    public String getName() { return decodeString(""); }

    public boolean isAuditable() {
        return false;
    }

    /**
     * Decodes a string XOR-obfuscated with a repeating five-value key.
     */
    private static String decodeString(String string) {
        // Returning early keeps the do-while below from touching index 0 of an empty array.
        if (string.length() == 0) return string;
        char[] deobfuscated = string.toCharArray();
        int deobfuscatedLength = deobfuscated.length;

        int i = 0;
        do {
            // Key by i % 5: 0 gives 8, 1 gives 5, 2 gives 84, 3 gives 77, 4 gives 37; for example
            // index 6 has 6 % 5 = 1, so that char is XORed with 5.
            deobfuscated[i] ^= (i % 5 == 1 ? 5 : i % 5 == 0 ? 8 : i % 5 == 3 ? 77 : i % 5 == 2 ? 84 : 37);
            i++;
        } while (i < deobfuscatedLength);

        return new String(deobfuscated);
    }
}
