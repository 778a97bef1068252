/*
 * Admin command that takes one string parameter, parses it as a long message ID and looks that
 * message up in the message store reached through the PersistenceManager singleton. verifyParams
 * checks the parameter count and type before doExecute runs. doExecute turns each outcome into a
 * CommandResult instead of throwing: SUCCESS carries the Message object, and FAIL carries text for
 * a bad number, a missing message or any other exception.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.List;

/**
 * Command that returns a stored message by its ID.
 */
public class GetStoredMessageCommand implements CommandType {

    public String getName() { return decodeString(""); }

    public String getLiteralCommandName() { return decodeString(""); }

    public String getHelpString() { return getLiteralCommandName() + decodeString(""); }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Check that there are 1 param.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        } else {
            // Check that param 0 is a String.
            try {
                // The cast exists only to raise ClassCastException for a non-String element, which
                // is rethrown as InvalidCommandParamsException so the caller sees one kind of
                // parameter error.
                String param0 = (String) params.get(0);
            }
            catch ( ClassCastException ex ) {
                throw new InvalidCommandParamsException();
            }
        }
    }

    public boolean isAuditable() {
        return false;
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // For example "42" parses to 42L, while "4x2", an empty string or a value beyond the
            // long range throws NumberFormatException, which the first catch below handles.
            long messageID = Long.parseLong((String) params.get(0));

            // The second argument false is passed unchanged to the store; its meaning lies in the
            // store's own code.
            Message message = PersistenceManager.getInstance().getMessageStore().getMessage(messageID, false);
            if (message != null) {
                return new CommandResult(CommandResult.SUCCESS, message);
            } else {
                return new CommandResult(CommandResult.FAIL, decodeString(""));
            }
        }
        catch ( NumberFormatException nfe ) {
            return new CommandResult(CommandResult.FAIL, decodeString(""));
        }
        catch ( Exception e ) {
            return new CommandResult(CommandResult.FAIL, decodeString("") + e.getMessage() + "");
        }
    }

    /**
     * Decodes a string XOR-obfuscated with a repeating five-value key.
     */
    private static String decodeString(String string) {
        // The do-while body below reads index 0 before any length check, so an empty array would
        // throw ArrayIndexOutOfBoundsException without this guard.
        if (string.length() == 0) return string;
        char[] deobfuscated = string.toCharArray();
        int deobfuscatedLength = deobfuscated.length;

        int i = 0;
        do {
            // The key depends on i % 5: 0 gives 100, 1 gives 25, 2 gives 85, 3 gives 97, 4 gives
            // 102; for example index 7 has 7 % 5 = 2, so that char is XORed with 85, and XORing
            // again with the same key restores it.
            deobfuscated[i] ^= (i % 5 == 1 ? 25 : i % 5 == 0 ? 100 : i % 5 == 3 ? 97 : i % 5 == 2 ? 85 : 102);
            i++;
        } while (i < deobfuscatedLength);

        return new String(deobfuscated);
    }
}
