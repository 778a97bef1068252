/*
 * Event carrying an event ID, a session ID and a raw List of values, each in a final field set
 * once by the constructor.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;
import java.util.List;

/**
 * An event fired by an administration client.
 */
public class CustomEvent extends SMEEvent {

    private final String eventID;
    private final String sessionID;
    private final List values;

    public CustomEvent(Object source, String eventID, String sessionID, List values) {
        super(source);
        this.eventID = eventID;
        this.sessionID = sessionID;
        // Stores the list reference itself, so any later change made to that list shows through
        // getValues; the raw List type leaves element types unchecked.
        this.values = values;
    }

    public String getName() {
        return "Custom";
    }

    public String getEventID() {
        return eventID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public List getValues() {
        return values;
    }
}
