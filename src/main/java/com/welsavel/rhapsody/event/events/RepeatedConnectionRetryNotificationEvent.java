/*
 * Event holding the ID of a communication point that keeps retrying its connection, plus a reason
 * text; unlike the retry failure event it carries no point name.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A communication point has retried its connection the notification number of times.
 */
public class RepeatedConnectionRetryNotificationEvent extends SMEEvent {

    private final String commPointID;
    private final String reason;

    public RepeatedConnectionRetryNotificationEvent(Object source, String commPointID, String reason) {
        super(source);
        this.commPointID = commPointID;
        this.reason = reason;
    }

    /**
     * Constant event name, fixed for every instance.
     */
    public String getName() {
        return "RepeatedConnectionRetryNotification";
    }

    public String getCommPointID() {
        return commPointID;
    }

    public String getReason() {
        return reason;
    }
}
