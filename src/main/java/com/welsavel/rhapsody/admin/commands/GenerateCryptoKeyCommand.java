/*
 * Administration command that creates a crypto key through the security manager singleton from
 * three string parameters: an alias, an issuer and a day count written as decimal text.
 * verifyParams checks the count and the types. doExecute then casts the same three values in the
 * same order and parses the day count again for the call. Any exception during generation is
 * logged to the system log and returned as a FAIL result with its message; success carries no
 * payload. The command is auditable.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

public class GenerateCryptoKeyCommand implements CommandType {

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List params)
            throws InvalidCommandParamsException {
        // Exactly three parameters are required, in the fixed order alias, issuer, days, which
        // matches the argument order in doExecute.
        if (params.size() != 3) {
            throw new InvalidCommandParamsException();
        }
        try {
            String alias = (String) params.get(0);
            String issuer = (String) params.get(1);
            // parseInt takes text such as "365". No range check follows, so "0" and "-5" pass here
            // as well.
            int numDays = Integer.parseInt((String) params.get(2));
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    /**
     * Implemen the actual execution work for the command
     * 
     * @param params
     * @param session
     * @return
     */
    public CommandResult doExecute(List params, AdministrationSession session) {
        try {
            // The day count is parsed from its string again rather than reused from verifyParams.
            // A NumberFormatException at this point is caught below like any other failure.
            com.welsavel.rhapsody.security.SecurityManager.getInstance().generateCryptoKey((String) params.get(0), (String) params.get(1),
                    Integer.parseInt((String) params.get(2)));
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (Exception e) {
            // The log keeps the stack trace, while the result carries only getMessage(), which can
            // be null for some exceptions.
            LogManager.getSystemLog().error(decode(""), e);
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }


    /**
     * {@inheritDoc}
     */
    public String getLiteralCommandName() {
        return decode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return decode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        return true;
    }

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // Input of two or more characters first passes the outer end check, which at index 0 only
        // clears the flag before the first character is changed.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true) {
                char current = buffer[position];
                int key;
                // For a six-character input, positions 0 to 4 are XORed with 66, 122, 120, 22 and
                // 45, and position 5 wraps back to 66.
                switch (index % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 120;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 45;
                        break;
                }
                // Each pass changes one character in place in the copied array. The outer check
                // then returns the new String once index reaches the length.
                buffer[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }
}
