/*
 * Admin command that sets any named user's password through the secure store and returns the
 * store's result from setPasswordForUser as the command result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Sets the password of a user in the secure store: user name, password.
 */
public class SetPasswordForUserCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession session) {
        String username = (String) params.get(0);
        String password = (String) params.get(1);
        // Unlike SetPasswordCommand, the user comes from the first parameter rather than from the
        // session; the password string is turned into bytes in the platform default charset before
        // it is passed on.
        return AdministrationManager.getInstance().getSecureStore()
                .setPasswordForUser(username, password.getBytes());
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly two parameters, the user name and then the password, are accepted.
        if (params.size() != 2) {
            throw new InvalidCommandParamsException();
        }
        try {
            String username = (String) params.get(0);
            String password = (String) params.get(1);
        } catch (ClassCastException e) {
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
