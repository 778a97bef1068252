/*
 * Admin command that asks StateManager.setFirstFilterOnRoute to use a filter for a route's
 * messages from one communication point, and returns whatever StateManager returns as the command
 * result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Makes a filter a first filter of a route for messages from one of its
 * input communication points: route, communication point, filter.
 */
public class SetFirstFilterOnRouteCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession session) {
        // The casts and get calls assume verifyParams has accepted the list; otherwise they throw,
        // since nothing here catches exceptions.
        return StateManager.getInstance().setFirstFilterOnRoute((String) params.get(0),
                (String) params.get(1), (String) params.get(2), session);
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 3) {
            throw new InvalidCommandParamsException();
        }
        try {
            // Each cast only checks the type; a ClassCastException on any of the three becomes
            // InvalidCommandParamsException.
            String route = (String) params.get(0);
            String commPoint = (String) params.get(1);
            String filter = (String) params.get(2);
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
