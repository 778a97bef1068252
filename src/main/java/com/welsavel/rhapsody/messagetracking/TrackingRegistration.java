package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInResponseTimeoutListener;

/**
 * contains the registrations of interest to the tracking advice provider.
 * simply beans that define the interesting bits.
 */
class TrackingRegistration
{
	private final OutInTrackingResponseTimeoutListenerRegistrar registrar;
	private final OutInResponseTimeoutListener outInListener;
	private final TrackingResponseTimeoutListener timeoutListener;
	private final TrackingListener trackingListener;
	
	/**
	 * creates a new tracking registration.
	 * @param registrar responsible for the registration.
	 * @param outInListener the listener that will determine if the response has been received.
	 * @param trackingListener the tracking listener for various other reasons.
	 * @param timeoutListener the listener that will listen to a timeout.
	 */
	public TrackingRegistration(
		OutInTrackingResponseTimeoutListenerRegistrar registrar,
		OutInResponseTimeoutListener outInListener,
		TrackingListener trackingListener,
		TrackingResponseTimeoutListener timeoutListener)
	{
		this.registrar = registrar;
		this.outInListener = outInListener;
		this.trackingListener = trackingListener;
		this.timeoutListener = timeoutListener;
	}
	
	/** gets the timeout mechanism in charge of timing out whether a response was received.*/
	public OutInResponseTimeoutListener getOutInResponseTimeoutListener()
	{
		return outInListener;
	}
	
	/** gets the tracking listener for other various reasons. */
	public TrackingListener getTrackingListener()
	{
		return trackingListener;
	}
	
	/** gets the timeout listener for timing out class response reliability specifics e.g. resending etc */
	public TrackingResponseTimeoutListener getTrackingResponseTimeoutListener()
	{
		return timeoutListener;
	}
}
