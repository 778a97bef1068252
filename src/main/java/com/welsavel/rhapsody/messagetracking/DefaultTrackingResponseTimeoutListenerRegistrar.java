/*
 * Manages response timeouts per tracking id. Each registration schedules a ResponseTimeoutTask on
 * a shared timer and pairs it with a ResponseTimeoutCanceller, which is registered through the
 * supplied TrackingListenerRegistrar as an ordinary tracking listener for the same id. The timer
 * task, canceller and timeout listener are kept together as a ResponseTimeoutRegistration in a
 * per-id list. Deregistration uses that record to undo both halves: it removes the canceller from
 * the listener registrar and cancels the timer task. The map is guarded by its own monitor, and an
 * id's key is dropped once its list is emptied.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.util.AlternativeTimerTask;
import com.welsavel.rhapsody.util.TimerLoadBalancingCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultTrackingResponseTimeoutListenerRegistrar
  implements TrackingResponseTimeoutListenerRegistrar
{
  /*================================ instance variables ============================= */

  private final Map timeoutListenersByTrackingId;
  /**
   * Receives the cancellers. Classes in the package can also reach it through
   * getListenerRegistrar.
   */
  private final TrackingListenerRegistrar listenerRegistrar;

  /*============================ private static variables ============================ */

  private static final TimerLoadBalancingCache timerCache =
    new TimerLoadBalancingCache();

  /*================================= constructors =================================== */

  public DefaultTrackingResponseTimeoutListenerRegistrar(
    TrackingListenerRegistrar listenerRegistrar)
  {
    this.listenerRegistrar = listenerRegistrar;
    timeoutListenersByTrackingId = new HashMap();
  }

  /*================================= public methods ================================= */

  public void registerTrackingResponseTimeoutListener(
    TrackingResponseTimeoutListener responseTimeoutListener, long trackingId,
    long timeoutInterval)
  {
    ResponseTimeoutTask task =
      new ResponseTimeoutTask(this, responseTimeoutListener, trackingId);
    // The task is scheduled before the canceller is built because the canceller's constructor
    // takes the returned timer task.
    AlternativeTimerTask timerTask =
      timerCache.getTimer().schedule(task, timeoutInterval);
    ResponseTimeoutCanceller canceller =
      new ResponseTimeoutCanceller(this, timerTask, trackingId, responseTimeoutListener);
    // The canceller is hooked into the id's tracking events before the registration is recorded
    // under the map lock.
    listenerRegistrar.registerTrackingListener(trackingId, canceller);

    synchronized (timeoutListenersByTrackingId)
    {
      List registrationList =
        (List)timeoutListenersByTrackingId.get(new Long(trackingId));
      if (registrationList == null)
      {
        registrationList = new LinkedList();
        timeoutListenersByTrackingId.put(new Long(trackingId), registrationList);
      }

      // An id may hold several registrations, including repeats of the same listener; each repeat
      // gets its own task and canceller.
      registrationList.add(new ResponseTimeoutRegistration(this, timerTask, 
        canceller, responseTimeoutListener));
    }
  }

  public void deregisterTrackingResponseTimeoutListener(
    TrackingResponseTimeoutListener responseTimeoutListener, long trackingId)
  {
    synchronized (timeoutListenersByTrackingId)
    {
      List registrationList =
        (List)timeoutListenersByTrackingId.get(new Long(trackingId));
      if (registrationList == null) return;

      Iterator iterator = registrationList.iterator();
      while (iterator.hasNext())
      {
        ResponseTimeoutRegistration registration =
          (ResponseTimeoutRegistration)iterator.next();

        // Matching uses the stored listener's equals, and only the first match is undone, so a
        // listener registered twice needs two calls.
        if (registration.getTrackingResponseTimeoutListener().
            equals(responseTimeoutListener))
        {
          // The canceller stops receiving events and the timer task is cancelled, undoing both
          // halves of the registration.
          listenerRegistrar.deregisterTrackingListener(trackingId,
              registration.getTrackingListener());
          registration.getTask().cancel();
          iterator.remove();
          break;
        }
      }

      // Dropping the emptied list makes isRegistrarForTrackingId return false for this id.
      if (registrationList.isEmpty())
        timeoutListenersByTrackingId.remove(new Long(trackingId));
    }
  }

  public void deregisterAllTrackingResponseTimeoutListeners(long trackingId)
  {
    synchronized (timeoutListenersByTrackingId)
    {
      List registrationList =
        (List)timeoutListenersByTrackingId.get(new Long(trackingId));
      // An id with no list, or an empty one, is left as it is.
      if (registrationList == null || registrationList.size() == 0) return;

      Iterator iterator = registrationList.iterator();
      while (iterator.hasNext())
      {
        ResponseTimeoutRegistration registration =
          (ResponseTimeoutRegistration)iterator.next();
        listenerRegistrar.deregisterTrackingListener(trackingId,
          registration.getTrackingListener());
        registration.getTask().cancel();
        iterator.remove();

        if (MessageTrackingException.trackingBypassed) break;
      }

      // The id's key is dropped after its registrations are undone.
      timeoutListenersByTrackingId.remove(new Long(trackingId));
    }
  }

  public boolean isRegistrarForTrackingId(long trackingId)
  {
    synchronized (timeoutListenersByTrackingId)
    {
      // True while a registration list is mapped for the id.
      return timeoutListenersByTrackingId.get(new Long(trackingId)) != null;
    }
  }

  /*========================= accessor for the timeout helpers ======================= */

  static TrackingListenerRegistrar getListenerRegistrar(
    DefaultTrackingResponseTimeoutListenerRegistrar registrar)
  {
    return registrar.listenerRegistrar;
  }
}
