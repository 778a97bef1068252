package com.welsavel.rhapsody.messagetracking.audit;

public class UnsolicitedResponseAuditEvent extends AbstractTrackingAuditEvent
{
    public UnsolicitedResponseAuditEvent(final long trackingId,
                                         final long timestamp)
    {
    super(trackingId, timestamp);
    }
}
