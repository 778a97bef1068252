/*
 * Event reporting one failed connection of a communication point; it identifies the point by ID
 * and name, the connection by its own ID, and adds a reason text.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A connection of a communication point failed.
 */
public class ConnectionFailedEvent extends SMEEvent {

    private final String commPointID;
    private final String commPointName;
    private final String connectionID;
    private final String reason;

    /**
     * All four strings are stored as passed; none is checked, so a null ID or reason reaches the
     * getters unchanged.
     */
    public ConnectionFailedEvent(Object source, String commPointID, String commPointName, String connectionID, String reason) {
        super(source);
        this.commPointID = commPointID;
        this.commPointName = commPointName;
        this.connectionID = connectionID;
        this.reason = reason;
    }

    public String getName() {
        return "ConnectionFailed";
    }

    public String getCommPointID() {
        return commPointID;
    }

    public String getCommPointName() {
        return commPointName;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public String getReason() {
        return reason;
    }
}
