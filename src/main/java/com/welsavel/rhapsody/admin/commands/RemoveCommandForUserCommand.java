/*
 * Removes a command from the role tied to a user. execute first checks the user name against the
 * users held in the AdministrationManager secure store. If the user is absent, it returns a
 * message string built around the name instead of failing. Otherwise it looks up the role named by
 * the user name with a constant appended and calls removeCommand on that role. verifyParams
 * guarantees two String parameters, the user name followed by the command.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.Role;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class RemoveCommandForUserCommand extends AbstractCommandBase {

    public Object execute(
        List params,
        AdministrationSession creator) {
        String userName = (String) params.get(0);

        // An unknown user yields a returned text result rather than an exception, so the caller
        // still receives a normal result object.
        if (!AdministrationManager.getInstance().getSecureStore().getUsers().contains(userName)){
            return decode("") + userName + decode("");
        }
        // Index 1 is read only after the user check, so an unknown user never reaches any role
        // lookup.
        return Role.getRole(userName + decode("")).removeCommand((String) params.get(1));
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly two parameters are required, so a list with only the user name is rejected.
        if (params.size() != 2) {
            throw new InvalidCommandParamsException();
        }
        try {
            // The casts raise ClassCastException for non-String elements, which the catch maps to
            // InvalidCommandParamsException.
            String roleStr = (String) params.get(0);
            String command = (String) params.get(1);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input comes back unchanged, and otherwise each character is XORed with one of five
        // position-cycled keys.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
