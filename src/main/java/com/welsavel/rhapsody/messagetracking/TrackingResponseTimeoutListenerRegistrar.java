package com.welsavel.rhapsody.messagetracking;

/**
 * defines a mechanism by means of which a tracking mechanism plugin can
 * register a listener for timeout on the receipt of a response message from a
 * commpoint.
 */
public interface TrackingResponseTimeoutListenerRegistrar
{
	/**
	 * registers the listener to be called at the end of the interval.
	 * @param listener the listener to be registered.
	 * @param trackingId the tracking id of interest.
	 * @param timeout the timeout milliseconds.
	 */
	public void registerTrackingResponseTimeoutListener(TrackingResponseTimeoutListener listener,
		long trackingId, long timeout);
	
	/**
	 * deregisters the listener so that it no longer gets called for the tracking id.
	 * @param listener the listener to be deregistered.
	 * @param trackingId the tracking id.
	 */
	public void deregisterTrackingResponseTimeoutListener(TrackingResponseTimeoutListener listener,
		long trackingId);
	
	/**
	 * deregisters the listeners so that it no longer gets called for the tracking id.
	 * @param trackingId the tracking id.
	 */
	public void deregisterAllTrackingResponseTimeoutListeners(long trackingId);
	
	/**
	 * returns true if this commthread is handling the host and service for a particular
	 * tracking id.
	 * @param trackingId the tracking id of interest.
	 * @return true if this commthread is handling the host and service for a particular
	 * tracking id.
	 */
	boolean isRegistrarForTrackingId(long trackingId);
}
