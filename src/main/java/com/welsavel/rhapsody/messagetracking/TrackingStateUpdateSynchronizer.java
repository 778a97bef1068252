package com.welsavel.rhapsody.messagetracking;

/**
 * defines a mechanism by means of which synchronization of multiple updates
 * can be performed.
 */
public interface TrackingStateUpdateSynchronizer
{
	/**
	 * get the update state lock for a particular tracking id.
	 * @param trackingId the tracking id to lock on.
	 * @return the lock object.
	 */
	public Object getUpdateStateLock(long trackingId) throws InterruptedException;
	
	/**
	 * release the update state lock that was locked.
	 * @param lock the lock locked by getUpdateStateLock.
	 */
	public void releaseUpdateStateLock(Object lock);
}
