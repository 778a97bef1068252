/*
 * Event holding the reason text for a fatal engine error in a final field, set once by the
 * constructor without checks.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * The engine met a fatal error.
 */
public class FatalEngineErrorEvent extends SMEEvent {

    private final String reason;

    public FatalEngineErrorEvent(Object source, String reason) {
        super(source);
        this.reason = reason;
    }

    public String getName() {
        return "FatalEngineError";
    }

    public String getReason() {
        return reason;
    }
}
