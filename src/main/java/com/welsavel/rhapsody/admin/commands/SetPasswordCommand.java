/*
 * Admin command that changes the password of the session's own user, taking only the new password
 * as its parameter and returning the secure store's result from setPasswordForUser.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Sets the password of the session's own user in the secure store.
 */
public class SetPasswordCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession session) {
        String password = (String) params.get(0);
        // The user is always the session's own user name, so this command cannot target another
        // account; getBytes encodes the password in the platform default charset.
        return AdministrationManager.getInstance().getSecureStore()
                .setPasswordForUser(session.getUserName(), password.getBytes());
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        try {
            // A non-String password fails this cast and is rejected as invalid parameters.
            String password = (String) params.get(0);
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
