package com.welsavel.rhapsody.messagetracking;

/**
 * defines the state that a tracking scheme plugin can persist and retrieve through
 * the means of the tracking system.
 */
public interface TrackingState
{
	/** gets the tracking id this state belongs to */
	public long getTrackingId();
	
	/** gets the original message information */
	public TrackedMessageInfo getOriginalMessageInformation();
}
