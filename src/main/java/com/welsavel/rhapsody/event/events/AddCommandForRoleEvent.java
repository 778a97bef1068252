/*
 * Event naming a role and the command class name granted to it; both strings are final, stored
 * unchecked so either may be null, and the getters return them unchanged.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A command was granted to a role.
 */
public class AddCommandForRoleEvent extends SMEEvent {

    private final String roleName;
    private final String commandClassName;

    public AddCommandForRoleEvent(Object source, String roleName, String commandClassName) {
        super(source);
        this.roleName = roleName;
        this.commandClassName = commandClassName;
    }

    /**
     * Constant name, the same for every instance whatever the field values.
     */
    public String getName() {
        return "AddCommandForRole";
    }

    public String getRoleName() {
        return roleName;
    }

    public String getCommandClassName() {
        return commandClassName;
    }
}
