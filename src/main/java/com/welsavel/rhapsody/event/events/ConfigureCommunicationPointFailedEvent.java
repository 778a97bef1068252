/*
 * Event with final fields recording a failed configuration of a communication point: the session
 * ID, the point's ID, the Configuration that was tried and a reason text.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;
import com.welsavel.rhapsody.util.Configuration;

/**
 * A communication point could not be configured.
 */
public class ConfigureCommunicationPointFailedEvent extends SMEEvent {

    private final String sessionID;
    private final String commPointID;
    private final Configuration configuration;
    private final String reason;

    public ConfigureCommunicationPointFailedEvent(Object source, String sessionID, String commPointID, Configuration configuration, String reason) {
        super(source);
        this.sessionID = sessionID;
        this.commPointID = commPointID;
        // Keeps the Configuration reference it was given, so changes made to that object through
        // other references show through getConfiguration.
        this.configuration = configuration;
        this.reason = reason;
    }

    public String getName() {
        return "ConfigureCommunicationPointFailed";
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCommPointID() {
        return commPointID;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getReason() {
        return reason;
    }
}
