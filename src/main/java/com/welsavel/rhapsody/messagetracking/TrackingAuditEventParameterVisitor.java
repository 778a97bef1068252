/*
 * Receives each audit event parameter; it may throw to stop the visit.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingAuditEventParameterVisitor
{
	public void visit(TrackingAuditEventParameter parameter) throws TrackingAuditEventParameterVisitException;
}
