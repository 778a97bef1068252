/*
 * A tracking event holding only an id and a timestamp. Its inherited accept visits the timestamp
 * parameter alone.
 */
package com.welsavel.rhapsody.messagetracking.audit;

public class LateResponseAuditEvent extends AbstractTrackingAuditEvent
{
    public LateResponseAuditEvent(final long trackingId,
                                  final long timestamp)
    {
    super(trackingId, timestamp);
    }
}
