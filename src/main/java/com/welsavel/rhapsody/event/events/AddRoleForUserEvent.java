/*
 * Event pairing a user name with the role name granted to that user; both final strings are stored
 * as passed, with no null or empty checks, and are only read back.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A role was granted to a user.
 */
public class AddRoleForUserEvent extends SMEEvent {

    private final String userName;
    private final String roleName;

    public AddRoleForUserEvent(Object source, String userName, String roleName) {
        super(source);
        this.userName = userName;
        this.roleName = roleName;
    }

    public String getName() {
        return "AddRoleForUser";
    }

    public String getUserName() {
        return userName;
    }

    public String getRoleName() {
        return roleName;
    }
}
