/*
 * Event pairing a tracked Message with the ResponseMessageInfo of the response that arrived for
 * it; both references are stored as passed, in final fields.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.persistence.Message;

/**
 * A response to a tracked message arrived.
 */
public class TrackedMessageResponseEvent extends SMEEvent {

    private final Message message;
    private final ResponseMessageInfo responseMessageInfo;

    /**
     * Takes no source, so the implicit no-argument SMEEvent constructor runs before the two
     * references are set.
     */
    public TrackedMessageResponseEvent(Message message, ResponseMessageInfo responseMessageInfo) {
        this.message = message;
        this.responseMessageInfo = responseMessageInfo;
    }

    public String getName() {
        return "TrackedMessageResponse";
    }

    public Message getMessage() {
        return message;
    }

    public ResponseMessageInfo getResponseMessageInfo() {
        return responseMessageInfo;
    }
}
