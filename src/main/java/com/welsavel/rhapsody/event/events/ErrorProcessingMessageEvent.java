/*
 * Event describing a message that failed processing: its numeric message ID, a location string and
 * the error text, all final.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A message could not be processed.
 */
public class ErrorProcessingMessageEvent extends SMEEvent {

    private final long messageID;
    private final String location;
    private final String errorText;

    /**
     * No source parameter, so the implicit no-argument SMEEvent constructor runs; the message ID
     * is a primitive long and cannot be null.
     */
    public ErrorProcessingMessageEvent(long messageID, String location, String errorText) {
        this.messageID = messageID;
        this.location = location;
        this.errorText = errorText;
    }

    public String getName() {
        return "ErrorProcessingMessage";
    }

    public long getMessageID() {
        return messageID;
    }

    public String getLocation() {
        return location;
    }

    public String getErrorText() {
        return errorText;
    }
}
