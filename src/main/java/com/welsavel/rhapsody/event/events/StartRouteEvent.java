/*
 * Event recording that a route was started, with the session ID, the route's ID and name, and a
 * reason text in final fields.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A route was started.
 */
public class StartRouteEvent extends SMEEvent {

    private final String sessionID;
    private final String routeID;
    private final String routeName;
    private final String reason;

    /**
     * All four strings are stored unchecked; any of them may be null and is returned as is.
     */
    public StartRouteEvent(Object source, String sessionID, String routeID, String routeName, String reason) {
        super(source);
        this.sessionID = sessionID;
        this.routeID = routeID;
        this.routeName = routeName;
        this.reason = reason;
    }

    public String getName() {
        return "StartRoute";
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getRouteID() {
        return routeID;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getReason() {
        return reason;
    }
}
