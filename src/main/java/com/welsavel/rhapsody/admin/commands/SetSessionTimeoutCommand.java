/*
 * Admin command that parses its single parameter as an int and passes it to
 * AdministrationManager.setSessionTimeout, returning that call's result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Sets the time in milliseconds after which an idle administration session
 * is ended.
 */
public class SetSessionTimeoutCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession session) {
        // Parsing again here assumes verifyParams accepted the value; an unchecked list would
        // throw NumberFormatException or ClassCastException out of execute.
        return AdministrationManager.getInstance()
                .setSessionTimeout(Integer.parseInt((String) params.get(0)));
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        try {
            Integer.parseInt((String) params.get(0));
        } catch (RuntimeException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getName() {
        return "";
    }

    public String getLiteralCommandName() {
        return "";
    }

    public String getHelpString() {
        return getLiteralCommandName();
    }

    public boolean isAuditable() {
        return true;
    }
}
