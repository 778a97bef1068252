package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

/**
 * defines a mechanism by means of which tracking state can be updated in a mechanism
 * dependent form.
 */
public interface TrackingStateUpdater extends TrackingStateUpdateSynchronizer
{
	/**
	 * updates the tracking state for a particular tracking id.
	 * @param trackingState the tracking state.
	 * @throws TrackingPersistenceException if something goes wrong.
	 * @throws InterruptedException if interrupted.
	 */
	public void updateState(TrackingState trackingState) throws TrackingPersistenceException, InterruptedException;

}
