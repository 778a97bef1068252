package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

/**
 * This tag indicates to the message tracking manager that the message has been assigned message tracking information,
 * but that it has not been registered with the message tracking system.
 * </p>
 * When processing multicast messages the tag is used to indicate that a message may need to be registered with the
 * message tracking system if it times out at the queue or communication point.
 */

public class RegisteredForMessageTrackingTag
    implements MessageTag
{
    private final TrackingState trackingState;

    public RegisteredForMessageTrackingTag(TrackingState trackingState)
    {
        this.trackingState = trackingState;
    }

    public long getTrackingId()
    {
        return trackingState.getTrackingId();
    }

    public TrackingState getTrackingState()
    {
        return this.trackingState;
    }
}
