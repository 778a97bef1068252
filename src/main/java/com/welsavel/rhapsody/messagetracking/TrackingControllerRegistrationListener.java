/*
 * Listener called when a tracking controller is registered.
 */
package com.welsavel.rhapsody.messagetracking;

import java.util.EventListener;

public interface TrackingControllerRegistrationListener extends EventListener
{
	public void onTrackingControllerRegistered(TrackingControllerRegistrationEvent event);
}
