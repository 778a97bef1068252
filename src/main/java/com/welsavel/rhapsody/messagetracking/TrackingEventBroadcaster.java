/*
 * A listener registrar that can also fire an event to the listeners of one tracking ID.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingEventBroadcaster extends TrackingListenerRegistrar
{	
	public void fireTrackingEvent(long trackingId, TrackingEvent trackingEvent) throws InterruptedException;
}
