/*
 * Event holding the name of a removed user in a final field, stored as given and never altered
 * afterwards.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A user was removed.
 */
public class RemoveUserEvent extends SMEEvent {

    private final String userName;

    public RemoveUserEvent(Object source, String userName) {
        super(source);
        this.userName = userName;
    }

    public String getName() {
        return "RemoveUser";
    }

    public String getUserName() {
        return userName;
    }
}
