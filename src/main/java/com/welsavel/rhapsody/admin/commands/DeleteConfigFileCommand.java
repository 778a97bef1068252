/*
 * Defines an administration command that deletes one configuration file by name through
 * StateManager.deleteConfigFile and maps the string it returns onto three outcomes. A null reply,
 * or a file name with a given decoded prefix, yields SUCCESS; a reply with a second decoded prefix
 * yields SUCCESS_WARN carrying that reply; anything else yields FAIL carrying it. verifyParams
 * requires exactly one String entry, which doExecute casts again. Names and help text come from
 * decodeXorString, and isAuditable reports true.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class DeleteConfigFileCommand implements CommandType {
    @Override
    public String getHelpString() {
        // Help text is the literal command name followed by a decoded usage suffix.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(getLiteralCommandName());
        stringBuffer.append(decodeXorString(""));
        return stringBuffer.toString();
    }

    @Override
    public CommandResult doExecute(List list, AdministrationSession administrationSession) {
        String fileName = (String) list.get(0);
        // Deletion is requested before any check on fileName, so the prefix test below only
        // changes how the outcome is reported, not whether deletion was attempted.
        String file = StateManager.getInstance().deleteConfigFile(fileName, administrationSession);
        // The null test comes first so that the startsWith call on the reply below never runs on
        // null; a name matching the first prefix also discards a non-null reply and reports plain
        // SUCCESS.
        if (file == null || fileName.startsWith(decodeXorString(""))) {
            return new CommandResult(CommandResult.SUCCESS, null);
        }
        // A non-null reply starting with the second prefix is passed back as a warning; every
        // other non-null reply becomes the FAIL message.
        if (file.startsWith(decodeXorString(""))) {
            return new CommandResult(CommandResult.SUCCESS_WARN, file);
        }
        return new CommandResult(CommandResult.FAIL, file);
    }

    @Override
    public String getLiteralCommandName() {
        return decodeXorString("");
    }

    @Override
    public void verifyParams(List list) throws InvalidCommandParamsException {
        // Exactly one entry, the file name, is accepted.
        if (list.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        // The cast is kept only to detect a non-String element; a null entry passes here, and
        // doExecute would then hand null to deleteConfigFile.
        try {
            // the parameter must be a String
            String param0 = (String) list.get(0);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    @Override
    public String getName() {
        return decodeXorString("");
    }

    @Override
    public boolean isAuditable() {
        return true;
    }

    // Reverses the XOR masking applied to embedded string constants.
    private static String decodeXorString(String xorString) {
        // Empty input is returned as is without entering the loop.
        if (xorString.length() == 0) return xorString;
        char[] xorChars = xorString.toCharArray();
        int length = xorChars.length;
        // The flag starts false only for a one-character input; otherwise the outer else branch
        // clears it before each character, so each index is XORed once.
        boolean checkEnd = length > 1;
        int i = 0;
        while (true) {
            if (!checkEnd) {
                char[] target = xorChars;
                int position = i;
                while (true) {
                    char c = target[position];
                    int xorInt;
                    // The key cycles every five indices; index 3 uses the case 3 value, 54, and
                    // index 8 gives 8 % 5 = 3 and uses it again.
                    switch (i % 5) {
                        case 0:
                            xorInt = 14;
                            break;
                        case 1:
                            xorInt = 15;
                            break;
                        case 2:
                            xorInt = 113;
                            break;
                        case 3:
                            xorInt = 54;
                            break;
                        default:
                            xorInt = 92;
                            break;
                    }
                    target[position] = (char) (c ^ xorInt);
                    i++;
                    // Always true for non-empty input, so the inner loop processes one character
                    // and exits.
                    checkEnd = length != 0;
                    if (checkEnd) {
                        break;
                    }
                    target = xorChars;
                    position = length;
                }
            } else if (i >= length) {
                return new String(xorChars);
            } else {
                checkEnd = false;
            }
        }
    }
}
