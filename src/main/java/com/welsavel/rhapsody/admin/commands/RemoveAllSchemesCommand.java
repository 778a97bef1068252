package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;

import java.util.List;

public class RemoveAllSchemesCommand implements CommandType {
    private final SchemeConfigurationManager schemeConfigurationManager;

    public RemoveAllSchemesCommand() {
        this(null);
    }

    RemoveAllSchemesCommand(SchemeConfigurationManager schemeConfigurationManager) {
        this.schemeConfigurationManager = schemeConfigurationManager != null ? schemeConfigurationManager : SchemeConfigurationManager.getInstance();
    }

    /**
     * Check the number of parameters.
     *
     * @param params list of objects.
     * @throws InvalidCommandParamsException if the number of parameters is not zero (0).
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (!params.isEmpty()) {
            throw new InvalidCommandParamsException();
        }
    }

    /**
     * This commands removes all scheme configurations.
     *
     * @param params  list of objects.
     * @param creator the AdministrationSession from where the command is executed.
     * @return a successful command result.
     */
    public CommandResult doExecute(List params, AdministrationSession creator) {
        schemeConfigurationManager.removeAllSchemeConfigurations(creator);

        return new CommandResult(CommandResult.SUCCESS, null);
    }

    /**
     * Get the literal name of the command.
     *
     * @return the literal name of the command.
     */
    public String getLiteralCommandName() {
        return decode("");
    }

    /**
     * Return the name of the command.
     *
     * @return the name of the command.
     */
    public String getName() {
        return decode("");
    }

    /**
     * Get the help information for the command.
     *
     * @return the help information for the command.
     */
    public String getHelpString() {
        return getLiteralCommandName();
    }

    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
