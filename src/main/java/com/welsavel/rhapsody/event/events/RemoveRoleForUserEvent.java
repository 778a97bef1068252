/*
 * Event pairing a user name with the role name removed from that user; both final strings are
 * stored as passed, with no null or empty checks.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A role was taken from a user.
 */
public class RemoveRoleForUserEvent extends SMEEvent {

    private final String userName;
    private final String roleName;

    public RemoveRoleForUserEvent(Object source, String userName, String roleName) {
        super(source);
        this.userName = userName;
        this.roleName = roleName;
    }

    public String getName() {
        return "RemoveRoleForUser";
    }

    public String getUserName() {
        return userName;
    }

    public String getRoleName() {
        return roleName;
    }
}
