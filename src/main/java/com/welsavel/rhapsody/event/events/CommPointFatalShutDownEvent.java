/*
 * Event describing a communication point shut down by a fatal error: its ID, its name and a reason
 * text, each a final string set once by the constructor and only read afterwards.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A communication point was shut down after a fatal error.
 */
public class CommPointFatalShutDownEvent extends SMEEvent {

    private final String commPointID;
    private final String commPointName;
    private final String reason;

    public CommPointFatalShutDownEvent(Object source, String commPointID, String commPointName, String reason) {
        super(source);
        this.commPointID = commPointID;
        this.commPointName = commPointName;
        this.reason = reason;
    }

    /**
     * Constant name for this event type, independent of the field values.
     */
    public String getName() {
        return "CommPointFatalShutDown";
    }

    public String getCommPointID() {
        return commPointID;
    }

    public String getCommPointName() {
        return commPointName;
    }

    public String getReason() {
        return reason;
    }
}
