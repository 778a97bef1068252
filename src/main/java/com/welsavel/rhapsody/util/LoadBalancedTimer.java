/*
 * Wraps one daemon java.util.Timer and counts its unfinished tasks, guarded by the cache's timer
 * list as the lock. The cache's count of free timers drops when this timer fills to capacity and
 * rises when it falls below it again. Every schedule method counts the task before handing it to
 * the Timer, and each Task reports its end once, on its single run or on cancellation.
 */
package com.welsavel.rhapsody.util;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One timer thread of a TimerLoadBalancingCache. It is free while it holds
 * fewer tasks than the cache's capacity; once its last task ends and the
 * cache has more free timers than its limit, it is stopped and dropped.
 */
class LoadBalancedTimer implements AlternativeTimer {

	private final TimerLoadBalancingCache cache;
	private final Timer timer = new Timer(true);
	private int taskCount;

	LoadBalancedTimer(TimerLoadBalancingCache cache) {
		this.cache = cache;
	}

	boolean isFree() {
		synchronized (lock()) {
			return taskCount < TimerLoadBalancingCache.getCapacity(cache);
		}
	}

	private List lock() {
		return TimerLoadBalancingCache.getTimers(cache);
	}

	private Task added(Runnable runnable, boolean once) {
		synchronized (lock()) {
			taskCount++;
			// Example with capacity 3: going from 2 to 3 tasks makes this timer full, so the cache
			// loses one free timer; ended gives it back when 3 drops to 2.
			if (taskCount == TimerLoadBalancingCache.getCapacity(cache))
				TimerLoadBalancingCache.decrementTimerCount(cache);
		}
		return new Task(runnable, once);
	}

	private void ended() {
		synchronized (lock()) {
			if (taskCount == TimerLoadBalancingCache.getCapacity(cache))
				TimerLoadBalancingCache.incrementTimerCount(cache);
			taskCount--;
			if (taskCount == 0 && TimerLoadBalancingCache.isOverLimit(cache)) {
				TimerLoadBalancingCache.removeTimer(cache, this);
				timer.cancel();
			}
		}
	}

	public AlternativeTimerTask schedule(Runnable task, Date time, long period) {
		// Counting before scheduling means a task that runs at once cannot report its end before
		// it was counted.
		Task t = added(task, false);
		timer.schedule(t, time, period);
		return t;
	}

	public AlternativeTimerTask schedule(Runnable task, Date time) {
		Task t = added(task, true);
		timer.schedule(t, time);
		return t;
	}

	public AlternativeTimerTask scheduleAtFixedRate(Runnable task, Date firstTime, long period) {
		Task t = added(task, false);
		timer.scheduleAtFixedRate(t, firstTime, period);
		return t;
	}

	public AlternativeTimerTask schedule(Runnable task, long delay, long period) {
		Task t = added(task, false);
		timer.schedule(t, delay, period);
		return t;
	}

	public AlternativeTimerTask schedule(Runnable task, long delay) {
		Task t = added(task, true);
		timer.schedule(t, delay);
		return t;
	}

	public AlternativeTimerTask scheduleAtFixedRate(Runnable task, long delay, long period) {
		Task t = added(task, false);
		timer.scheduleAtFixedRate(t, delay, period);
		return t;
	}

	public void cancel() {
		synchronized (lock()) {
			TimerLoadBalancingCache.removeTimer(cache, this);
		}
		// The Timer is cancelled outside the cache lock, after the timer has left the cache's
		// list.
		timer.cancel();
	}

	/**
	 * A scheduled runnable; it counts as ended once it has run (when it runs
	 * once) or when it is cancelled.
	 */
	private class Task extends TimerTask implements AlternativeTimerTask {

		private final Runnable runnable;
		private final boolean once;
		private boolean done;

		Task(Runnable runnable, boolean once) {
			this.runnable = runnable;
			this.once = once;
		}

		public void run() {
			try {
				runnable.run();
			} finally {
				// Repeating tasks end only through cancel; finally ends a one-off task even when
				// its runnable throws.
				if (once)
					end();
			}
		}

		public boolean cancel() {
			boolean cancelled = super.cancel();
			end();
			return cancelled;
		}

		private void end() {
			// The done flag lets a task end only once, so a one-off task cancelled after it ran is
			// not uncounted twice; ended runs outside this lock because it takes the cache's.
			synchronized (this) {
				if (done)
					return;
				done = true;
			}
			ended();
		}
	}
}
