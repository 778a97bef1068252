/*
 * Event describing a tracked message that got no timely response, with a numeric jmsID, the route
 * name, the partner name and a string message ID.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A tracked message got no response in time.
 */
public class TrackingFailureEvent extends SMEEvent {

    private final long jmsID;
    private final String routeName;
    private final String partnerName;
    private final String messageID;

    /**
     * Two message identifiers are kept apart: jmsID is a primitive long and cannot be null, while
     * messageID is a string that may be.
     */
    public TrackingFailureEvent(Object source, long jmsID, String routeName, String partnerName, String messageID) {
        super(source);
        this.jmsID = jmsID;
        this.routeName = routeName;
        this.partnerName = partnerName;
        this.messageID = messageID;
    }

    public String getName() {
        return "TrackingFailure";
    }

    public long getJmsID() {
        return jmsID;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getMessageID() {
        return messageID;
    }
}
