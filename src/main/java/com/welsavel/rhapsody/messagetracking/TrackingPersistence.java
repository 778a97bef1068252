/*
 * Stores tracking state and can find it in three ways: by outgoing message info, by response
 * message info or by tracking ID. Registering an outgoing message creates its state, which can
 * then be updated or removed in a list. Audit-event registration is inherited from
 * TrackingAuditEventRegistrar.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.persistence.Message;

import java.util.List;

public interface TrackingPersistence extends TrackingAuditEventRegistrar
{
	public TrackingState getTrackingState(TrackedMessageInfo outgoingMessageInfo) throws TrackingPersistenceException, InterruptedException;

	public TrackingState getTrackingState(ResponseMessageInfo responseMessageInfo) throws TrackingPersistenceException, InterruptedException;

	public TrackingState getTrackingState(final long trackingId) throws TrackingPersistenceException, InterruptedException;
	
	public TrackingState registerMessage(Message outgoingMessage, TrackedMessageInfo trackedMessageInfo) throws TrackingPersistenceException, InterruptedException;
		
	public void updateState(TrackingState trackingState) throws TrackingPersistenceException, InterruptedException;

	public void removeState(List trackingStates) throws TrackingPersistenceException, InterruptedException;
}
