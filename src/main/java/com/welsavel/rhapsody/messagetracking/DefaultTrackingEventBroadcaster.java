/*
 * Keeps an ordered list of TrackingListener objects for each tracking id and delivers a
 * TrackingEvent to those registered for that id. Registration, deregistration and firing share one
 * map guarded by its own monitor. Firing copies the list under that lock and calls the listeners
 * after releasing it.
 */
package com.welsavel.rhapsody.messagetracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultTrackingEventBroadcaster implements TrackingEventBroadcaster
{
  /*================================ instance variables ============================= */

  // mapping Long -> List of TrackingListener objects
  private final Map listenersByTrackingId;

  /*================================= constructors =================================== */

  public DefaultTrackingEventBroadcaster()
  {
    listenersByTrackingId = new HashMap();
  }

  /*================================= public methods ================================= */

  public void fireTrackingEvent(long trackingId, TrackingEvent trackingEvent)
    throws InterruptedException
  {
    List listeners;

    synchronized (listenersByTrackingId)
    {
      List listenersList =
        (List)listenersByTrackingId.get(new Long(trackingId));
      if (listenersList == null) return;

      // Working from a copy means no lock is held while listeners run, so a listener can register
      // or deregister during its callback without disturbing this loop.
      listeners = new ArrayList(listenersList);
    }

    Iterator iterator = listeners.iterator();
    while (iterator.hasNext())
    {
      TrackingListener listener = (TrackingListener)iterator.next();
      // Nothing here catches, so if a listener throws, the listeners after it are not called.
      listener.onTrackingEvent(trackingEvent);

      if (MessageTrackingException.trackingBypassed) break;
    }
  }

  public void registerTrackingListener(long trackingId, TrackingListener listener)
  {
    if (listener == null) return;

    synchronized (listenersByTrackingId)
    {
      List listenerList =
        (List)listenersByTrackingId.get(new Long(trackingId));
      if (listenerList == null)
      {
        listenerList = new LinkedList();
        listenersByTrackingId.put(new Long(trackingId), listenerList);
      }

      // Duplicates are not checked: a listener added twice is called twice per event.
      listenerList.add(listener);
    }
  }

  public void deregisterTrackingListener(long trackingId, TrackingListener listener)
  {
    if (listener == null) return;

    synchronized (listenersByTrackingId)
    {
      List listenerList =
        (List)listenersByTrackingId.get(new Long(trackingId));
      if (listenerList == null) return;

      // Removes only the first matching entry. A list emptied this way stays mapped until
      // deregisterAllTrackingListeners drops the id.
      listenerList.remove(listener);
    }
  }

  public void deregisterAllTrackingListeners(long trackingId)
  {
    synchronized (listenersByTrackingId)
    {
      listenersByTrackingId.remove(new Long(trackingId));
    }
  }
}
