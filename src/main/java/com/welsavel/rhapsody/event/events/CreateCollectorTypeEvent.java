/*
 * Event recording that a collector type was created in a session, holding in final fields the
 * session ID, the collector type name and the class name given for it.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A collector type was created.
 */
public class CreateCollectorTypeEvent extends SMEEvent {

    private final String sessionID;
    private final String collectorType;
    private final String className;

    /**
     * The three strings are kept unchecked, in the order session, type, class.
     */
    public CreateCollectorTypeEvent(Object source, String sessionID, String collectorType, String className) {
        super(source);
        this.sessionID = sessionID;
        this.collectorType = collectorType;
        this.className = className;
    }

    public String getName() {
        return "CreateCollectorType";
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCollectorType() {
        return collectorType;
    }

    public String getClassName() {
        return className;
    }
}
