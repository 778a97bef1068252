/*
 * A tracking event with no data beyond its id and timestamp. Its inherited accept visits only the
 * timestamp parameter.
 */
package com.welsavel.rhapsody.messagetracking.audit;

public class DuplicateResponseAuditEvent extends AbstractTrackingAuditEvent
{
    public DuplicateResponseAuditEvent(final long trackingId,
                                   final long timestamp)
    {
    super(trackingId, timestamp);
    }
}
