/*
 * Event carrying only its source; getName gives the constant by which it is told apart.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * The engine is starting.
 */
public class EngineStartingEvent extends SMEEvent {

    public EngineStartingEvent(Object source) {
        super(source);
    }

    public String getName() {
        return "EngineStarting";
    }
}
