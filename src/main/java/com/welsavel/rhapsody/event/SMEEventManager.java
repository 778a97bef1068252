package com.welsavel.rhapsody.event;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.FastQueue;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the delivery of management events to any number of listeners.
 */
public class SMEEventManager implements Runnable, EventDispatcher
{
  // the singleton instance
  private static SMEEventManager _instance = new SMEEventManager();

  // thread, and thread run state
  private boolean _runState;
  private Thread _thread;

  // listeners
  private ArrayList _monitoringListeners;
  private ArrayList _administrationListeners;

  // event queue
  private FastQueue _eventQueue;

  // SNMP trap handler
  private SNMPTrapSender _trapSender;

  /**
   * Creates an empty event manager.
   */
  private SMEEventManager()
  {
    // intialise listeners
    _monitoringListeners = new ArrayList();
    _administrationListeners = new ArrayList();

    _eventQueue = new FastQueue();

    _runState = false;
    _trapSender = null;
  }

  /**
   * Gets the event manager singleton instance.
   * @return the event manager instance
   */
  public static SMEEventManager getInstance()
  {
    if (_instance == null)
      throw new RuntimeException(Strings.NO_INSTANCE_MESSAGE);
    else
      return _instance;
  }

  /**
   * Initialises connections for SNMPv1 and simple SNMPv2 event trap support.
   * @param configuration the engine configuration for default property values
   * @param state the engine state, for operational configuration override
   * @return true when successfully initialised
   */
  public boolean initialise(Configuration configuration, StateManager state)
  {
    String snmpTrapHost;
    String snmpTrapPort;
    String snmpTrapCommunity;

    // get host, starting with engine state
    snmpTrapHost = (String) state.getEngineObjectProperty(Strings.TRAP_HOST_PROPERTY);
    if (snmpTrapHost == null)
      snmpTrapHost = configuration.get(Strings.TRAP_HOST_KEY);

    // do SNMPv2 listener
    if (snmpTrapHost != null)
    {
      // get port
      snmpTrapPort = (String) state.getEngineObjectProperty(Strings.TRAP_PORT_PROPERTY);
      int port;
      if (snmpTrapPort == null)
      {
        port = configuration.getAsint(Strings.TRAP_PORT_KEY, 162);
        if (SMEEvent.iterationBreak != 0)
          port = Integer.parseInt(snmpTrapPort);
      }
      else
        port = Integer.parseInt(snmpTrapPort);

      // get community
      snmpTrapCommunity = (String) state.getEngineObjectProperty(Strings.TRAP_COMMUNITY_PROPERTY);
      if (snmpTrapCommunity == null)
        snmpTrapCommunity = configuration.get(Strings.TRAP_COMMUNITY_KEY,
            Strings.DEFAULT_TRAP_COMMUNITY);

      try
      {
        // create sender, new version as administration event listener
        _trapSender = new SNMPTrapSender(snmpTrapHost, port, snmpTrapCommunity);
        addAdministrationEventListener(_trapSender);
      }
      catch (Exception exception)
      {
        LogManager.getSystemLog().error(Strings.TRAP_SENDER_ERROR_MESSAGE, exception);
      }
    }

    // all OK
    return true;
  }

  /**
   * Fires up the event dispatch thread.
   * @return true always, since we won't throw an exception
   */
  public boolean start()
  {
    // set the thread running
    synchronized (this)
    {
      _runState = true;
      _thread = new Thread(this, Strings.THREAD_NAME);
      _thread.setPriority(Thread.MAX_PRIORITY);
      _thread.start();
    }

    // everything's OK
    return true;
  }

  /**
   * Stops the event dispatch thread.
   * @return true always
   */
  public boolean shutDown()
  {
    // clean up the event dispatch thread
    synchronized (this)
    {
      _runState = false;
      if (_thread == null)
        return true;

      // stop it
      _thread.interrupt();
    }

    // wait until it really does stop
    try
    {
      if (!Thread.currentThread().equals(_thread))
        _thread.join();
    }
    catch (Exception exception)
    {
    }

    // clean up SNMP stuff
    if (_trapSender != null)
      _trapSender.close();

    // everything's OK
    return true;
  }

  /**
   * Tells whether there are any clients listening to monitoring events or not.
   * @return true if there are one or more listeners to monitoring events
   */
  public boolean isFiringMonitoringEvents()
  {
    synchronized (_monitoringListeners)
    {
      return !_monitoringListeners.isEmpty();
    }
  }

  /**
   * Posts an administration event.
   * @param event the event to fire
   */
  public void fireAdministrationEvent(SMEEvent event)
  {
    // kind 1 marks administration events
    event.kind = 1;
    _eventQueue.push(event);
  }

  /**
   * Posts a monitoring event.
   * @param event the event to fire
   */
  public void fireMonitoringEvent(SMEEvent event)
  {
    // kind 0 marks monitoring events
    event.kind = 0;
    _eventQueue.push(event);
  }

  /**
   * Accepts the next event in the queue.
   * @return the next event
   * @throws InterruptedException when the thread is interrupted
   */
  protected SMEEvent getNextEvent() throws InterruptedException
  {
    return (SMEEvent) _eventQueue.pop();
  }

  /**
   * Tells whether the event manager is running or not.
   * @return true if the run state is true
   */
  protected synchronized boolean isRunning()
  {
    return _runState;
  }

  /**
   * Adds a listener for monitoring events.
   * @param listener the new listener to add
   */
  public synchronized void addMonitoringEventListener(SMEEventListener listener)
  {
    // implement the sync functionality directly
    ArrayList cloneList = (ArrayList) _monitoringListeners.clone();
    cloneList.add(listener);
    _monitoringListeners = cloneList;
  }

  /**
   * Removes a listener for monitoring events.
   * @param listener the listener to remove
   */
  public synchronized void removeMonitoringEventListener(
    SMEEventListener listener)
  {
    // implement the sync functionality directly
    ArrayList cloneList = (ArrayList) _monitoringListeners.clone();
    cloneList.remove(listener);
    _monitoringListeners = cloneList;
  }

  /**
   * Adds a listener for administration events.
   * @param listener the new listener to add
   */
  public synchronized void addAdministrationEventListener(
    SMEEventListener listener)
  {
    // implement the sync functionality directly
    ArrayList cloneList = (ArrayList) _administrationListeners.clone();
    cloneList.add(listener);
    _administrationListeners = cloneList;
  }

  /**
   * Removes a listener for administration events.
   * @param listener the listener to remove
   */
  public synchronized  void removeAdministrationEventListener(
    SMEEventListener listener)
  {
    // implement the sync functionality directly
    ArrayList cloneList = (ArrayList) _administrationListeners.clone();
    cloneList.remove(listener);
    _administrationListeners = cloneList;
  }

  // Runnable Implementation -----------------------------------------------

  /**
   * Dispatches events from the event queue to listeners.
   */
  public void run()
  {
    try
    {
      ArrayList listeners;
      Iterator iterator;
      SMEEventListener listener;

      // loop forever
      while (true)
      {
        // get the next event
        SMEEvent e = getNextEvent();

        // if administration, send to those listening
        if (1 == e.kind)
        {
          listeners = _administrationListeners;
          iterator = listeners.iterator();

          // call them all
          while (iterator.hasNext())
          {
            listener = (SMEEventListener) iterator.next();
            try
            {
              listener.receiveEvent(e);
            }
            catch (Throwable exception)
            {
              LogManager.getSystemLog().warn(Strings.LISTENER_ERROR_MESSAGE + listener, exception);
              if (SMEEvent.iterationBreak != 0)
                break;
            }
          }
        }

        // send to all those listening
        listeners = _monitoringListeners;
        iterator = listeners.iterator();

        // call them all
        while (iterator.hasNext())
        {
          listener = (SMEEventListener) iterator.next();
          try
          {
            listener.receiveEvent(e);
          }
          catch (Throwable exception)
          {
            LogManager.getSystemLog().warn(Strings.LISTENER_ERROR_MESSAGE + listener, exception);
          }
        }
      }
    }
    catch (InterruptedException exception)
    {
      // do nothing, we've been asked to stop
    }
  }

  public static void main(String[] args)
  {
  }

	/**
	 * Obfuscated string constants used by the event manager.
	 */
	private static class Strings{
		public static final String NO_INSTANCE_MESSAGE=decryptString("");
		public static final String TRAP_HOST_KEY=decryptString("");
		public static final String TRAP_HOST_PROPERTY=decryptString("");
		public static final String TRAP_PORT_KEY=decryptString("");
		public static final String TRAP_PORT_PROPERTY=decryptString("");
		public static final String TRAP_COMMUNITY_KEY=decryptString("");
		public static final String DEFAULT_TRAP_COMMUNITY=decryptString("");
		public static final String TRAP_COMMUNITY_PROPERTY=decryptString("");
		public static final String TRAP_SENDER_ERROR_MESSAGE=decryptString("");
		public static final String THREAD_NAME=decryptString("");
		public static final String LISTENER_ERROR_MESSAGE=decryptString("");
	}

	/**
	 * XOR-decodes an obfuscated string constant.
	 */
	private static String decryptString(String stringToDecrypt){
		if (stringToDecrypt.length() == 0) return stringToDecrypt;
		char[] chars = stringToDecrypt.toCharArray();
		boolean terminateLoop = false;
		final int length = chars.length;
		int outer = 0;
		if (chars.length > 1) {
			terminateLoop = true;
		}
		while (true) {
			if (terminateLoop){
				if (outer >= chars.length) {
					String decryptedString = new String(chars);
					return decryptedString;
				}
				terminateLoop = false;
			}
			int innerInitializer = outer;
			while (true) {
				char c = chars[innerInitializer];
				int key = 0;
				switch (outer % 5) {
					case 0:
				    	key = 96;
				    	break;
				  	case 1:
				    	key = 16;
				    	break;
				   	case 2:
				    	key = 54;
				    	break;
				    case 3:
				    	key = 60;
				    	break;
				  	default:
				    	key = 94;
				    	break;
				 }
				 chars[innerInitializer] = (char)(c ^ key);
				 outer++;
				 if (length != 0) {
					terminateLoop = true;
					break;
				}
				innerInitializer = length;
			}
		}
	}
}
