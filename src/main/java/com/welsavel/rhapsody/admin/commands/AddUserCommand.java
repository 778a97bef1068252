/*
 * Adds a user and password to the secure store held by AdministrationManager, taking both as
 * strings from a two-element parameter list. verifyParams checks the list's size and element
 * types. execute then reads the same positions with no checks of its own and returns whatever
 * addUser returns. The command name and help text are produced at run time by xorDecode.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * This is the command that adds users to the secure store of Rhapsody.
 */
public class AddUserCommand extends AbstractCommandBase {

    /**
     * {@inheritDoc}
     */
    public Object execute(List paramsVO, AdministrationSession session) {
        // No checks happen here, so the list must already meet verifyParams' rules; otherwise get
        // or the cast throws.
        String username = (String) paramsVO.get(0);
        String password = (String) paramsVO.get(1);
        // The password reaches the store as the bytes from String.getBytes, which uses the
        // platform's default charset.
        return (AdministrationManager.getInstance().getSecureStore()
                .addUser(username, password.getBytes()));
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List paramsVO)
            throws InvalidCommandParamsException {
        if (paramsVO.size() != 2)
            throw new InvalidCommandParamsException();

        // These casts exist only to raise ClassCastException on a non-String element, and their
        // results are unused. A null element passes, because casting null never throws.
        try {
            String username = (String) paramsVO.get(0);
            String password = (String) paramsVO.get(1);
        } catch (ClassCastException ce) {
            throw new InvalidCommandParamsException();
        }

    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return xorDecode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getLiteralCommandName() {
        return xorDecode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return (new StringBuffer().append(getLiteralCommandName())
                .append(xorDecode(""))
                .toString());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes a string obfuscated with a repeating five-value XOR key.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        // Each character is XORed with a key chosen by its index mod 5; for example, index 7 gives
        // 7 % 5 = 2 and key 66. XOR with the same key again restores the input, and the length
        // never changes.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
