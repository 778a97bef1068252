/*
 * Event recording that a filter type was created in a session, holding the session ID, the type
 * name, its class name and a free-text description in final fields.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A filter type was created.
 */
public class CreateFilterTypeEvent extends SMEEvent {

    private final String sessionID;
    private final String filterType;
    private final String className;
    private final String description;

    /**
     * Four String parameters follow the source, so the compiler cannot catch swapped arguments;
     * callers must keep the order session, type, class, description.
     */
    public CreateFilterTypeEvent(Object source, String sessionID, String filterType, String className, String description) {
        super(source);
        this.sessionID = sessionID;
        this.filterType = filterType;
        this.className = className;
        this.description = description;
    }

    public String getName() {
        return "CreateFilterType";
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }
}
