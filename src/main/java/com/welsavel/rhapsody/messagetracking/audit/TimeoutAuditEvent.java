/*
 * An event that holds only a tracking id, with no timestamp. accept visits nothing, so this event
 * adds no parameters to the visitor.
 */
package com.welsavel.rhapsody.messagetracking.audit;

import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;

public class TimeoutAuditEvent implements TrackingAuditEvent
{
    private final long trackingId;

    public TimeoutAuditEvent(final long trackingId)
    {
        this.trackingId = trackingId;
    }


    /**
     * Unlike the other events, this method has no throws clause, because it never calls the
     * visitor.
     */
    public void accept(final TrackingAuditEventParameterVisitor visitor)
    {
    // NOOP
    }


    public long getTrackingId()
    {
        return trackingId;
    }
}
