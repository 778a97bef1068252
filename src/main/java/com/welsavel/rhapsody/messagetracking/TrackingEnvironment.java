/*
 * Exposes an environment's persistence, and drops response-timeout or resend-delay listeners for a
 * list of tracking IDs.
 */
package com.welsavel.rhapsody.messagetracking;

import java.util.List;

public interface TrackingEnvironment
{
	public TrackingPersistence getTrackingPersistence();
	
	void deregisterTrackingResponseTimeoutListeners(List trackingIds);
	
	void deregisterTrackingResendDelayTimeoutListeners(List trackingIds);
}
