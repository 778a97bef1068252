/*
 * Event recording that a communication point type was created in a session, holding in final
 * fields the session ID, the type name and the class name given for it.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A communication point type was created.
 */
public class CreateCommPointTypeEvent extends SMEEvent {

    private final String sessionID;
    private final String commPointType;
    private final String className;

    /**
     * Arguments are kept unchecked; commPointType and className are both plain Strings, so passing
     * them swapped still compiles.
     */
    public CreateCommPointTypeEvent(Object source, String sessionID, String commPointType, String className) {
        super(source);
        this.sessionID = sessionID;
        this.commPointType = commPointType;
        this.className = className;
    }

    public String getName() {
        return "CreateCommPointType";
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCommPointType() {
        return commPointType;
    }

    public String getClassName() {
        return className;
    }
}
