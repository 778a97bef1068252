/*
 * Admin command that passes two to four string parameters, together with the session, to
 * StateManager.setFilterObjectProperty; verifyParams checks count and types, and execute reports
 * failure as text instead of throwing.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Sets (or, without a value, clears) a filter property: filter, name, value and optional type name.
 */
public class SetFilterPropertyCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession session) {
        try {
            // Missing trailing parameters arrive as null, so params ["f", "n"] give
            // setFilterObjectProperty("f", "n", null, null, session).
            StateManager.getInstance().setFilterObjectProperty(param(params, 0), param(params, 1), param(params, 2), param(params, 3), session);
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Filter and property name are required, so fewer than two parameters are rejected, and
        // more than four are rejected too.
        if (params.size() < 2 || params.size() > 4) {
            throw new InvalidCommandParamsException();
        }
        try {
            for (int i = 0; i < params.size(); i++) {
                String param = (String) params.get(i);
            }
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    private static String param(List params, int index) {
        // Returns null for an index past the end of the list instead of throwing.
        return index < params.size() ? (String) params.get(index) : null;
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
