/*
 * Event with no data beyond its source, told apart only by the constant name returned by getName.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * The engine is shutting down.
 */
public class EngineShuttingDownEvent extends SMEEvent {

    public EngineShuttingDownEvent(Object source) {
        super(source);
    }

    public String getName() {
        return "EngineShuttingDown";
    }
}
