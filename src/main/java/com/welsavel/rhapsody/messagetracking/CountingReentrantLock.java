/*
 * Pairs a reentrant lock with the key it guards and a separate hold counter. acquire and release
 * go straight to the lock. incrementHoldCount and decrementAndCheckZero keep a count that the
 * caller manages, so the caller can tell when the last user is done.
 */
package com.welsavel.rhapsody.messagetracking;

import EDU.oswego.cs.dl.util.concurrent.ReentrantLock;

final class CountingReentrantLock
{
	private final DefaultTrackingStateUpdateSynchronizer synchronizer;
	private final Object key;
	private ReentrantLock lock;
	/**
	 * This is a plain long with no synchronization of its own, so callers must change it only
	 * while they coordinate access themselves.
	 */
	private long holdCount;

	CountingReentrantLock(final DefaultTrackingStateUpdateSynchronizer synchronizer, final Object key) {
		this.synchronizer = synchronizer;
		this.lock = new ReentrantLock();
		this.key = key;
	}

	void acquire() throws InterruptedException {
		this.lock.acquire();
	}

	void release() {
		this.lock.release();
	}

	boolean isHeld() {
		// holds() counts the current thread's nested acquisitions, so this is true only when the
		// calling thread owns the lock.
		return this.lock.holds() > 0L;
	}

	void incrementHoldCount() {
		++this.holdCount;
	}

	boolean decrementAndCheckZero() {
		// The count is decremented before the check, so a count of 1 gives true, and a count of 0
		// becomes -1 and gives false.
		return --this.holdCount == 0L;
	}

	Object getKey() {
		return this.key;
	}
}
