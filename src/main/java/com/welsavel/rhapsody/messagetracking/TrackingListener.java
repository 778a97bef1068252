/*
 * Listener notified of tracking events; it may be interrupted while handling one.
 */
package com.welsavel.rhapsody.messagetracking;

import java.util.EventListener;

public interface TrackingListener extends EventListener
{
	public void onTrackingEvent(TrackingEvent trackingEvent) throws InterruptedException;
}
