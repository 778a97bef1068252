/*
 * Configures a communication point in StateManager from two string parameters: a uid and an XML
 * text. doExecute builds a Configuration from the XML and returns StateManager's CommandResult
 * directly. verifyParams must accept the list first, since doExecute reads positions 0 and 1
 * without checks. The command is auditable, and its name and help text are decoded at run time by
 * xorDecode.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.util.Configuration;

import java.util.List;

/**
 * Implements the Configure Communication Point command to configure a
 * communication point.
 */
public class ConfigureCommunicationPointCommand implements CommandType {

    /**
     * {@inheritDoc}
     */
    public CommandResult doExecute(List paramsVO,
                                   AdministrationSession session) {

        // No checks happen here: a list shorter than two or a non-String element throws from get
        // or the cast.
        String uid = (String) paramsVO.get(0);
        String xml = (String) paramsVO.get(1);
        // The XML string is wrapped in a Configuration before the call, so StateManager receives a
        // parsed configuration object rather than raw text.
        Configuration config = new Configuration(xml);
        // StateManager's CommandResult is returned as is, with no wrapping or exception handling
        // added here.
        return (StateManager.getInstance().configureCommunicationPoint(
                uid, config, session));
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List paramsVO)
            throws InvalidCommandParamsException {
        if (paramsVO.size() != 2)
            throw new InvalidCommandParamsException();

        // The casts only test types; their results are discarded, and a null element passes.
        try {
            String uid = (String) paramsVO.get(0);
            String xml = (String) paramsVO.get(1);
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
            // For example, index 9 gives 9 % 5 = 4, so the default branch supplies key 77.
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
