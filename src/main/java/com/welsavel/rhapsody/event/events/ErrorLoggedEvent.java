/*
 * Event holding the text of a logged error in a final field, stored as given with no null or
 * length check.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * An error was logged.
 */
public class ErrorLoggedEvent extends SMEEvent {

    private final String errorText;

    public ErrorLoggedEvent(Object source, String errorText) {
        super(source);
        this.errorText = errorText;
    }

    public String getName() {
        return "ErrorLogged";
    }

    public String getErrorText() {
        return errorText;
    }
}
