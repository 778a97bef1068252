package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.events.DuplicateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.LateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.UnsolicitedResponseEvent;

/**
 * a timeout canceling listener is registered such that upon the receipt of a
 * response from a commpoint - the timeout will be canceled.
 */
class TimeoutCancelingListener implements TrackingListener
{
	private final TrackingResponseTimeoutListener listener;
	private final long trackingId;
	private final OutInTrackingResponseTimeoutListenerRegistrar registrar;
	
	/**
	 * creates a timeout listener.
	 * @param registrar responsible for deregistering the listener.
	 * @param listener the interested party.
	 * @param trackingId the tracking id.
	 */
	TimeoutCancelingListener(OutInTrackingResponseTimeoutListenerRegistrar registrar,
			TrackingResponseTimeoutListener listener,
			long trackingId)
	{
		this.registrar = registrar;
		this.listener = listener;
		this.trackingId = trackingId;
	}
	
	public void onTrackingEvent(TrackingEvent event) throws InterruptedException
	{
		// remember to remove the timeout listener once a response is back.
		if (event instanceof ResponseEvent)
		{
			registrar.deregisterTrackingResponseTimeoutListener(listener, trackingId);
		}
		else
		if (event instanceof DuplicateResponseEvent)
		{
		}
		else
		if (event instanceof UnsolicitedResponseEvent)
		{
		}
		else
		if (event instanceof LateResponseEvent)
		{
		}
	}
}
