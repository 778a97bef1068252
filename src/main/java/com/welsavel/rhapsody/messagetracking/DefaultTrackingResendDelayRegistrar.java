/*
 * Schedules a resend-delay timeout task for a tracking id on a timer drawn from a cache shared by
 * all instances. It remembers the latest scheduled task per id so the task can be cancelled later.
 * Registration schedules the task first and then records it under the map's monitor;
 * deregistration cancels the task and forgets it.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.util.AlternativeTimerTask;
import com.welsavel.rhapsody.util.TimerLoadBalancingCache;

import java.util.HashMap;
import java.util.Map;

public class DefaultTrackingResendDelayRegistrar implements TrackingResendDelayTimeoutListenerRegistrar
{
  /*================================ instance variables ============================= */

  // mapping Long -> AlternativeTimerTask
  private final Map tasksByTrackingId;

  /*============================ private static variables ============================ */

  private static final TimerLoadBalancingCache timerCache = new TimerLoadBalancingCache();

  /*================================= constructors =================================== */

  public DefaultTrackingResendDelayRegistrar()
  {
    tasksByTrackingId = new HashMap();
  }

  /*================================= public methods ================================= */

  public void registerTrackingResendDelayTimeoutListener(
    TrackingResendDelayTimeoutListener listener, long trackingId,
    long timeoutInterval)
  {
    ResendDelayTimeoutTask task =
      new ResendDelayTimeoutTask(this, listener, trackingId);
    AlternativeTimerTask timerTask =
      timerCache.getTimer().schedule(task, timeoutInterval);

    synchronized (tasksByTrackingId)
    {
      // A second registration for the same id replaces the stored task, so later cancellation and
      // isRegistrarForTrackingId act on the newest one.
      tasksByTrackingId.put(new Long(trackingId), timerTask);
    }
  }

  public void deregisterTrackingResendDelayTimeoutListener(long trackingId)
  {
    synchronized (tasksByTrackingId)
    {
      AlternativeTimerTask timerTask = (AlternativeTimerTask)tasksByTrackingId.
          get(new Long(trackingId));
      // Ids with no recorded task are ignored.
      if (timerTask == null) return;

      timerTask.cancel();
      tasksByTrackingId.remove(new Long(trackingId));
    }
  }

  public boolean isRegistrarForTrackingId(long trackingId)
  {
    synchronized (tasksByTrackingId)
    {
      // True while a task is recorded for the id; in this class only deregistration removes
      // entries.
      return tasksByTrackingId.get(new Long(trackingId)) != null;
    }
  }
}
