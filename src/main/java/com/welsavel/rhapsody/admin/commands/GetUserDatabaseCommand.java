/*
 * Admin command with no parameters that returns the user database held in the
 * AdministrationManager singleton's secure store. doExecute places the database in a SUCCESS
 * CommandResult as it is. On any exception, it returns FAIL with the exception message placed
 * between two fixed text pieces, so the caller never sees a thrown exception from the lookup.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class GetUserDatabaseCommand implements CommandType {

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // The secure store and its user database are fetched on each call; no copy is kept in
            // this command.
            return new CommandResult(CommandResult.SUCCESS, AdministrationManager.getInstance().getSecureStore().getUserDatabase());
        } catch (Exception e) {
            // A null exception message still yields text, since string concatenation inserts
            // "null".
            return new CommandResult(CommandResult.FAIL, decodeString("") + e.getMessage() + decodeString(""));
        }
    }

    public String getHelpString() {
        // The help text is the bare command name because there are no arguments to describe.
        return getLiteralCommandName();
    }

    public String getName() { return decodeString(""); }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Any argument is rejected, so the command can only be called with an empty list.
        if (params.size() != 0) {
            throw new InvalidCommandParamsException();
        }
    }

    public boolean isAuditable() {
        return false;
    }

    /**
     * Decodes a string XOR-obfuscated with a repeating five-value key.
     */
    private static String decodeString(String string) {
        // Guards the do-while below from reading index 0 of an empty array.
        if (string.length() == 0) return string;
        char[] deobfuscated = string.toCharArray();
        int deobfuscatedLength = deobfuscated.length;

        int i = 0;
        do {
            // Key by i % 5: 0 gives 82, 1 gives 95, 2 gives 100, 3 gives 4, 4 gives 57; for
            // example index 4 is XORed with 57.
            deobfuscated[i] ^= (i % 5 == 1 ? 95 : i % 5 == 0 ? 82 : i % 5 == 3 ? 4 : i % 5 == 2 ? 100 : 57);
            i++;
        } while (i < deobfuscatedLength);

        return new String(deobfuscated);
    }
}
