package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * The database can be reached again.
 */
public class DatabaseUpEvent extends SMEEvent {

    public DatabaseUpEvent(Object source) {
        super(source);
    }

    public String getName() {
        return "DatabaseUp";
    }
}
