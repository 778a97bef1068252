package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

/**
 * defines a mechanism by means of which the state of tracking can be restored
 * is some form, typically from persistent store.
 */
public interface TrackingStateRestorer
{
	/**
	 * restores the state of tracking.
	 * @throws TrackingPersistenceException if an error occurs.
	 * @throws InterruptedException if interrupted.
	 */
	public void restoreTrackingState() throws TrackingPersistenceException, InterruptedException;
}
