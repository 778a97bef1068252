/*
 * Event recording that a communication point was started, holding in final fields the session ID,
 * the point's ID and name, and a reason text.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A communication point was started.
 */
public class StartCommunicationPointEvent extends SMEEvent {

    private final String sessionID;
    private final String commPointID;
    private final String commPointName;
    private final String reason;

    /**
     * Four String parameters follow the source, so the compiler does not catch swapped arguments;
     * the order session, ID, name, reason must be kept.
     */
    public StartCommunicationPointEvent(Object source, String sessionID, String commPointID, String commPointName, String reason) {
        super(source);
        this.sessionID = sessionID;
        this.commPointID = commPointID;
        this.commPointName = commPointName;
        this.reason = reason;
    }

    public String getName() {
        return "StartCommunicationPoint";
    }

    public String getSessionID() {
        return sessionID;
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
