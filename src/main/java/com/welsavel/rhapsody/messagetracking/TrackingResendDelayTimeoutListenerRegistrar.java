/*
 * Registers a resend-delay timeout listener for a tracking ID and a timeout in milliseconds. It
 * can deregister that listener and report whether it handles a given ID.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingResendDelayTimeoutListenerRegistrar
{
	public void 
		registerTrackingResendDelayTimeoutListener( 
			TrackingResendDelayTimeoutListener timeoutListener,
			long trackingId,
			long timeoutTimeMillis );		

	public void 
		deregisterTrackingResendDelayTimeoutListener( 
			long trackingId);
	
	public boolean isRegistrarForTrackingId( long trackingId );
}
