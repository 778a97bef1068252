/*
 * Admin command that takes one string alias and returns the trusted certificate that the security
 * layer holds under that alias. verifyParams requires exactly one String, and doExecute wraps the
 * lookup result in a SUCCESS CommandResult. On any exception, it writes the error with its stack
 * trace to the system log and returns FAIL with the exception message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

public class GetTrustedCertCommand implements CommandType {


    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        } else {
            try {
                // The assignment is there only so a non-String element raises ClassCastException,
                // which is turned into InvalidCommandParamsException.
                String param0 = (String) params.get(0);
            }
            catch ( ClassCastException e ) {
                throw new InvalidCommandParamsException();
            }
        }
    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            String alias = (String) params.get(0);

            // The fully qualified name is needed because java.lang is imported implicitly, so a
            // bare SecurityManager would refer to java.lang.SecurityManager.
            return new CommandResult(CommandResult.SUCCESS,
                    com.welsavel.rhapsody.security.SecurityManager.getInstance().getTrustedCertificate(alias));
        } catch (Exception e) {
            // The exception is logged before the FAIL result is built, so the stack trace survives
            // even though the caller only receives e.getMessage(), which may be null.
            LogManager.getSystemLog().error(decodeString(""), e);
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public String getHelpString() {
        // Help is the command name followed by a fixed usage suffix describing the alias argument.
        return getLiteralCommandName() + decodeString("");
    }

    public String getName() { return decodeString(""); }

    public boolean isAuditable() {
        return false;
    }

    /**
     * Decodes a string XOR-obfuscated with a repeating five-value key.
     */
    private static String decodeString(String string) {
        // An empty input is returned at once, because the do-while below runs at least once and
        // would index an empty array.
        if (string.length() == 0) return string;
        char[] deobfuscated = string.toCharArray();
        int deobfuscatedLength = deobfuscated.length;

        int i = 0;
        do {
            // Key by i % 5: 0 gives 32, 1 gives 26, 2 gives 105, 3 gives 9, 4 gives 84; for
            // example index 5 has 5 % 5 = 0, so that char is XORed with 32.
            deobfuscated[i] ^= (i % 5 == 1 ? 26 : i % 5 == 0 ? 32 : i % 5 == 3 ? 9 : i % 5 == 2 ? 105 : 84);
            i++;
        } while (i < deobfuscatedLength);

        return new String(deobfuscated);
    }
}
