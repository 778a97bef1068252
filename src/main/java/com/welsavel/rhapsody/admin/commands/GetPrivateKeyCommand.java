/*
 * Returns the private key registered under an alias, taken from the system security manager.
 * verifyParams requires one String alias. doExecute returns the key in a SUCCESS result. On
 * failure it logs a decoded message together with the exception to the system log, then returns
 * FAIL carrying only the raw exception message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

/**
 * Command that causes the system to return the private key associated with
 * the specified name.
 */
public class GetPrivateKeyCommand implements CommandType {

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly one argument, the alias, is allowed.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }

        // The cast only confirms that the alias is a String; a null alias still passes validation.
        try {
            // Parameter 0 should be string
            String alias = (String)params.get(0);
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }

    }

    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // The package name is spelled out because a bare SecurityManager would resolve to
            // java.lang.SecurityManager, which is imported implicitly.
            return new CommandResult(CommandResult.SUCCESS, com.welsavel.rhapsody.security.SecurityManager.getInstance().getPrivateKey((String)params.get(0)));
        }
        catch (Exception e) {
            // The full exception, including its stack trace, goes only to the system log; the
            // caller gets just the message text.
            LogManager.getSystemLog().error(decodeString(""), e);
            // Unlike the other commands, the message is returned without any surrounding text.
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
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
        // The early return protects the do-while loop, which would index an empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // Positions 0 and 3 share the key 18, so the cycle has only four distinct values.
            switch (i % 5) {
                case 0: key = 18; break;
                case 1: key = 4; break;
                case 2: key = 37; break;
                case 3: key = 18; break;
                default: key = 106; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
