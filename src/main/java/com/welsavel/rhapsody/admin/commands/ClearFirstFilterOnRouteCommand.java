/*
 * Clears the first filters on a route through StateManager, using two string parameters and the
 * caller's session. Unlike the CommandType classes beside it, it extends AbstractCommandBase and
 * implements execute, returning StateManager's result unchanged as an Object. verifyParams
 * enforces two String elements, and xorDecode supplies the name and help text.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Implements the command that clears the first filters on a route.
 */
public class ClearFirstFilterOnRouteCommand extends AbstractCommandBase {

    /**
     * {@inheritDoc}
     */
    public Object execute(List paramsVO, AdministrationSession session) {
        // Both values are read by position without checks, so the list must already meet
        // verifyParams' rules of two String elements.
        String uid = (String) paramsVO.get(0);
        String name = (String) paramsVO.get(1);
        // The return value of clearFirstFiltersOnRoute is passed back unchanged; this method adds
        // no result wrapping or exception handling of its own.
        return (StateManager.getInstance()
                .clearFirstFiltersOnRoute(uid, name, session));
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List paramsVO)
            throws InvalidCommandParamsException {
        if (paramsVO.size() != 2)
            throw new InvalidCommandParamsException();

        // The casts only detect a non-String element; their results are unused, and a null element
        // passes.
        try {
            String uid = (String) paramsVO.get(0);
            String name = (String) paramsVO.get(1);
        } catch (ClassCastException ce) {
            throw new InvalidCommandParamsException();
        }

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
    public String getName() {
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
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, index 2 selects key 107, and index 12 also gives 12 % 5 = 2 and the
            // same key.
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
