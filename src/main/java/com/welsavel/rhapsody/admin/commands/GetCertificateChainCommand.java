/*
 * Administration command that reads the certificates of a named key from the security manager
 * singleton. With one parameter it returns the whole certificate chain. With a second, numeric
 * parameter it returns only the certificate at that position in the chain. verifyParams checks the
 * count, the String types and that the index parses as an int, so doExecute casts and parses
 * without further checks. doExecute still catches any exception, logs it to the system log and
 * returns FAIL with the exception message. The command is not audited.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

public class GetCertificateChainCommand implements CommandType {
    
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
            // Only the list size picks the branch. For ["signing"] the full chain comes back, and
            // for ["signing", "1"] index 1 is passed to getCertFromCertChain. An empty list makes
            // get(0) throw, and the catch below turns that into FAIL.
            if(params.size() == 1)
                //return the whole certificate chain of the key
            return new CommandResult(CommandResult.SUCCESS, com.welsavel.rhapsody.security.SecurityManager.getInstance().getCertChain((String) params.get(0)));
            //Get and return the single certificate selected by the second parameter
            return new CommandResult(CommandResult.SUCCESS, com.welsavel.rhapsody.security.SecurityManager.getInstance().getCertFromCertChain
                                          ((String) params.get(0),Integer.parseInt((String) params.get(1))));

        } catch (Exception e) {
            // The system log keeps the full stack trace, while the caller receives only the
            // exception message in the FAIL result.
            LogManager.getSystemLog().error(decode(""), e);
            return new CommandResult(CommandResult.FAIL,e.getMessage());    
        }
    
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        //Either we have the key name alone or the key name and a certificate index
        if (!(params.size() == 1 || params.size() == 2))
            throw new InvalidCommandParamsException();
        // Both checks share one try, so either a non-String element or non-numeric index text ends
        // up as InvalidCommandParamsException.
        try {    
            String deName = (String) params.get(0);
            // The index is parsed only to confirm it is numeric. Its value is not compared with
            // the chain length, so "-1" or "99" pass here, and any range problem appears in
            // doExecute.
            if(params.size() == 2)
                Integer.parseInt((String) params.get(1));
        } catch (NumberFormatException e){
            throw new InvalidCommandParamsException();
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }       
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        return false;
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
        // A one-character input goes straight to the XOR step. Longer input first visits the end
        // check, which at index 0 only clears the flag.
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
                // For a seven-character input, positions 0 to 4 use keys 10, 94, 116, 30 and 89,
                // and positions 5 and 6 reuse 10 and 94.
                switch (index % 5) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 116;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 89;
                        break;
                }
                // The character is replaced in place. Since XOR reverses itself, applying the same
                // keys again would restore the input.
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
