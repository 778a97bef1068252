/*
 * Gathers the collaborators a TrackingAction can reach while it performs. These cover state
 * updates, audit events, tracking listeners, resending, two kinds of timeout registrar, component
 * control and state-update synchronisation.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingActionContext
{
	public TrackingStateUpdater getTrackingStateUpdater();

	public TrackingAuditEventRegistrar getTrackingAuditEventRegistrar();
	
	public TrackingListenerRegistrar getTrackingListenerRegistrar();	
	
	public TrackedMessageResender getTrackedMessageResender();
	
	public TrackingResponseTimeoutListenerRegistrar getTrackingResponseTimeoutListenerRegistrar();
	
	public TrackingResendDelayTimeoutListenerRegistrar getTrackingResendDelayTimeoutListenerRegistrar();
	
	public RhapsodyComponentController getRhapsodyComponentController();
	
	public TrackingStateUpdateSynchronizer getTrackingStateUpdateSynchronizer();
}
