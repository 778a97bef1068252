/*
 * Event naming a role and the command class name taken from it; both final strings are stored
 * unchecked and returned unchanged by the getters.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A command was taken from a role.
 */
public class RemoveCommandForRoleEvent extends SMEEvent {

    private final String roleName;
    private final String commandClassName;

    public RemoveCommandForRoleEvent(Object source, String roleName, String commandClassName) {
        super(source);
        this.roleName = roleName;
        this.commandClassName = commandClassName;
    }

    /**
     * Constant name, distinct from the one of the matching add event.
     */
    public String getName() {
        return "RemoveCommandForRole";
    }

    public String getRoleName() {
        return roleName;
    }

    public String getCommandClassName() {
        return commandClassName;
    }
}
