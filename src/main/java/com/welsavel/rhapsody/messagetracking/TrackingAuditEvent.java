/*
 * An audit event keyed by tracking ID that passes its parameters to a visitor.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingAuditEvent
{
	public long getTrackingId();
	
	public void accept(final TrackingAuditEventParameterVisitor visitor) throws TrackingAuditEventParameterVisitException;
}
