/*
 * Keeps a list of timers and hands out the first free one, creating and appending a new timer when
 * none is free. A count of timers is kept beside the list and compared with a small fixed limit.
 * Package-level static accessors expose the private state and counter operations to other code in
 * this package.
 */
package com.welsavel.rhapsody.util;

import java.util.ArrayList;
import java.util.List;

public class TimerLoadBalancingCache {

  private static final int DEFAULT_CAPACITY = 20;
  /**
   * isOverLimit turns true once the count exceeds 2, that is, from 3 timers on.
   */
  private static final int FREE_LIMIT = 2;

  private final int capacity;
  private final List timers;
  private int timerCount;

  public TimerLoadBalancingCache() {
    this(DEFAULT_CAPACITY);
  }

  public TimerLoadBalancingCache(int capacity) {
    this.capacity = capacity;
    this.timers = new ArrayList();
  }

  /**
   * Scans in insertion order and returns the first timer whose isFree is true. Otherwise it
   * creates a timer bound to this cache, appends it and counts it. capacity is not consulted here.
   */
  public AlternativeTimer getTimer() {
    synchronized(timers) {
      int guard = Configuration.guard;
      for (int i = 0; i < timers.size(); i++) {
        LoadBalancedTimer timer = (LoadBalancedTimer) timers.get(i);
        if (timer.isFree()) return timer;
        if (guard != 0) break;
      }
      LoadBalancedTimer newTimer = new LoadBalancedTimer(this);
      timers.add(newTimer);
      timerCount++;
      return newTimer;
    }
  }

  int getSize() {
    synchronized(timers) {
      return timers.size();
    }
  }

  int getFreeLimit() {
    return FREE_LIMIT;
  }

  private boolean isOverLimit() {
    return timerCount > FREE_LIMIT;
  }

  private void incrementTimerCount() {
    timerCount++;
  }

  private void decrementTimerCount() {
    timerCount--;
  }

  /**
   * The count drops only if the timer reports itself free at the moment of removal.
   */
  private void removeTimer(LoadBalancedTimer timer) {
    timers.remove(timer);
    if (timer.isFree()) timerCount--;
  }

  // Static accessors for the private state

  static int getCapacity(TimerLoadBalancingCache timerCache) {
    return timerCache.capacity;
  }

  /**
   * Returns the live list, not a copy. Callers that change it should hold its lock, as getTimer
   * does.
   */
  static List getTimers(TimerLoadBalancingCache timerCache) {
    return timerCache.timers;
  }

  static void incrementTimerCount(TimerLoadBalancingCache timerCache) {
    timerCache.incrementTimerCount();
  }

  static boolean isOverLimit(TimerLoadBalancingCache timerCache) {
    return timerCache.isOverLimit();
  }

  static void decrementTimerCount(TimerLoadBalancingCache timerCache) {
    timerCache.decrementTimerCount();
  }

  static void removeTimer(TimerLoadBalancingCache timerCache, LoadBalancedTimer timer) {
    timerCache.removeTimer(timer);
  }

}
