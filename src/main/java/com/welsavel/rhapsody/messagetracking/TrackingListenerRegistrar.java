/*
 * Adds or removes tracking listeners for a tracking ID, or drops every listener for that ID.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingListenerRegistrar
{
	public void registerTrackingListener(long trackingId, TrackingListener listener);
	
	public void deregisterTrackingListener(long trackingId, TrackingListener listener);
	
	public void deregisterAllTrackingListeners(long trackingId);
}
