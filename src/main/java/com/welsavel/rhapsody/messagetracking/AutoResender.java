/*
 * Holds the settings and shared state for automatic message resending, and runs at most one
 * background ResendLoop that works from them. start and stop create and discard that loop under
 * this object's monitor. The route methods replace the whole set of resend route names.
 * addResponseMessageTimeout queues due times, rounded to whole seconds, in a sorted set and wakes
 * any thread waiting on that set. Package-level static accessors expose the tracking database,
 * message store, singleton managers, log, route set and timeout set to other classes in the
 * package; the loop receives this AutoResender when it is built.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class AutoResender implements MessageTrackingConstants
{
  /*================================ instance variables ============================= */

  private OldMessageTrackingManager oldTrackingManager =
      OldMessageTrackingManager.getInstance();
  private PersistenceManager persistenceManager = PersistenceManager.getInstance();
  private StateManager stateManager = StateManager.getInstance();
  private SMEEventManager eventManager = SMEEventManager.getInstance();

  private MessageTrackingDB trackingDb;
  private MessageStore messageStore;

  /**
   * Due times in milliseconds, each a multiple of 1000, kept in ascending order. The set's own
   * monitor guards additions, and notifyAll is called on that same monitor.
   */
  private TreeSet responseTimeouts;

  private ResendLoop resendThread;

  /**
   * The add and remove methods replace this set rather than change it, so a set already returned
   * by getResendRoutes keeps its contents.
   */
  private Set resendRoutes;
  private Logger log;

  /*================================= constructors =================================== */

  public AutoResender(MessageTrackingDB trackingDb)
  {
    this.trackingDb = trackingDb;
    // The message store is fetched once here from the persistence manager and kept for the life of
    // this object.
    this.messageStore = persistenceManager.getMessageStore();
    this.log = LogManager.getSystemLog();
    this.resendRoutes = new HashSet();
    this.responseTimeouts = new TreeSet();
  }

  /*================================= public methods ================================= */

  public synchronized void start()
  {
    // Calling start again while a loop exists does nothing, so each start/stop cycle creates at
    // most one loop.
    if (resendThread != null) return;

    resendThread = new ResendLoop(this, null);
    resendThread.startThread();
  }

  public synchronized void stop()
  {
    if (resendThread == null) return;

    resendThread.stopThread();
    // Clearing the reference lets a later start create a new loop.
    resendThread = null;
  }

  public void addResendRoutes(Collection routeNames)
  {
    if (routeNames == null || routeNames.size() == 0) return;

    synchronized (this)
    {
      // Copy, add, then swap the reference. The old set object is never changed, and duplicate
      // names collapse into one entry.
      Set newResendRoutes = new HashSet();
      newResendRoutes.addAll(resendRoutes);
      newResendRoutes.addAll(routeNames);
      resendRoutes = newResendRoutes;
    }
  }

  public void addResendRoute(String routeName)
  {
    if (routeName == null) return;

    synchronized (this)
    {
      Set newResendRoutes = new HashSet();
      newResendRoutes.addAll(resendRoutes);
      newResendRoutes.add(routeName);
      resendRoutes = newResendRoutes;
    }
  }

  public void removeResendRoute(String routeName)
  {
    if (routeName == null) return;

    synchronized (this)
    {
      Set newResendRoutes = new HashSet();
      newResendRoutes.addAll(resendRoutes);
      // Removing a name that is not present still swaps in an equal copy.
      newResendRoutes.remove(routeName);
      resendRoutes = newResendRoutes;
    }
  }

  public void addResponseMessageTimeout(long timeout)
  {
    synchronized (responseTimeouts)
    {
      // round the due time up to the next whole second
      long timeoutSecond =
         ((System.currentTimeMillis() + timeout + 999) / 1000) * 1000;
      // Example: now 1,000,500 ms and timeout 2,000 gives 1,003,499 / 1000 = 1003, so the due time
      // is 1,003,000. Due times in the same second produce equal Longs, so the set holds one entry
      // for them.
      responseTimeouts.add(new Long(timeoutSecond));
      // Wakes every thread waiting on this set's monitor once the new due time is in place.
      responseTimeouts.notifyAll();
    }
  }

  public void setLog(Logger log)
  {
    // A null logger is ignored, so the system log set in the constructor stays in use.
    if (log != null) this.log = log;
  }

  /*============================ accessors for ResendLoop ============================ */

  static TreeSet getResponseTimeouts(AutoResender resender)
  {
    // Returns the live set, not a copy; addResponseMessageTimeout makes its changes while holding
    // this set's monitor.
    return resender.responseTimeouts;
  }

  static Logger getLog(AutoResender resender)
  {
    return resender.log;
  }

  static Set getResendRoutes(AutoResender resender)
  {
    return resender.resendRoutes;
  }

  static OldMessageTrackingManager getOldTrackingManager(AutoResender resender)
  {
    return resender.oldTrackingManager;
  }

  static MessageTrackingDB getTrackingDb(AutoResender resender)
  {
    return resender.trackingDb;
  }

  static MessageStore getMessageStore(AutoResender resender)
  {
    return resender.messageStore;
  }

  static PersistenceManager getPersistenceManager(AutoResender resender)
  {
    return resender.persistenceManager;
  }

  static StateManager getStateManager(AutoResender resender)
  {
    return resender.stateManager;
  }

  static SMEEventManager getEventManager(AutoResender resender)
  {
    return resender.eventManager;
  }
}
