/*
 * Records a tracking audit event, which may fail with a persistence error.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

public interface TrackingAuditEventRegistrar
{
	public void registerAuditEvent(final TrackingAuditEvent trackingAuditEvent) throws TrackingPersistenceException, InterruptedException;
}
