/*
 * Event holding the name of an added user in a final field, stored as given with no null check.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A user was added.
 */
public class AddUserEvent extends SMEEvent {

    private final String userName;

    public AddUserEvent(Object source, String userName) {
        super(source);
        this.userName = userName;
    }

    public String getName() {
        return "AddUser";
    }

    public String getUserName() {
        return userName;
    }
}
