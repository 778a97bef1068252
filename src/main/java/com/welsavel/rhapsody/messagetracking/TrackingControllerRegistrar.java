/*
 * Maps message protocol IDs to tracking controllers. It also lets listeners be added and removed
 * so they can hear about controller registrations.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingControllerRegistrar
{
	public void register(String messageProtocolId, TrackingController trackingController);
	
	public void deregister(String messageProtocolId, TrackingController trackingController);
	
	public void deregisterAll(String messageProtocolId);
	
	public TrackingController getTrackingController(String messageProtocolId);
	
	public void addTrackingControllerRegistrationListener(TrackingControllerRegistrationListener listener);
	
	public void removeTrackingControllerRegistrationListener(TrackingControllerRegistrationListener listener);
}
