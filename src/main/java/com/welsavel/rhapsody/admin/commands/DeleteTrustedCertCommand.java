/*
 * Administration command that removes one trusted certificate through the security manager
 * singleton, naming it by the single string parameter. doExecute relies on the checks verifyParams
 * makes, namely exactly one String argument, and casts that argument without checking it again. If
 * the deletion fails, the failure is logged to the system log and returned as a FAIL result
 * carrying the exception message; it is not thrown. Success carries no payload. The command marks
 * itself as auditable, and its name, literal name and help text all come from the private decode
 * helper.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

public class DeleteTrustedCertCommand implements CommandType {

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return getLiteralCommandName() +
                decode("");
    }
    
    /**
     * {@inheritDoc}
     */    
    public String getLiteralCommandName() {
        return decode("");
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
            // Any exception here is caught below, including an out-of-range get or a failed cast
            // when the parameters were never verified.
            com.welsavel.rhapsody.security.SecurityManager.getInstance().deleteTrustedCertificate((String) params.get(0));
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (Exception e) {
            // The log entry keeps the full stack trace, while the returned result carries only the
            // exception message.
            LogManager.getSystemLog().error(decode(""), e);
            return new CommandResult(CommandResult.FAIL,e.getMessage());    
        }
    
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        // An empty list or two or more arguments are rejected before any cast is tried, so get(0)
        // below stays in range.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        try {    
            // The cast exists only to raise ClassCastException for a non-String argument; the
            // variable itself is never read.
            String deName = (String) params.get(0);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }       
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        return true;
    }

    /**
     * Get the name of this command
     * @return The command name. Will not be null.
     */
    public String getName() {
        return decode("");
    }

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // A one-character input skips the first end check and goes straight to the XOR step.
        // Longer input passes through the end check first, which at index 0 only clears the flag.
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
                // The key is chosen by position modulo 5. For a seven-character input, positions 0
                // to 4 take 61, 27, 95, 102 and 125, and positions 5 and 6 start over at 61 and
                // 27.
                switch (index % 5) {
                    case 0:
                        key = 61;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 102;
                        break;
                    default:
                        key = 125;
                        break;
                }
                // XOR is its own inverse, so applying the same key sequence twice gives back the
                // input. Each character is changed once, because index rises by one per pass.
                buffer[position] = (char) (current ^ key);
                index++;
                // The empty case has already returned, so this branch runs on every pass and hands
                // control back to the outer end check after each character.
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
