package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.TrackingFailureEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Thread used to manage resending of messages i.e. takes a list of route names
 * get the unresponded tracked messages information for them and resend them.
 * The resend time depends on the resend delay.
 */

public final class TrackingResenderThread extends Thread 
{
    private PersistenceManager		persistenceManager;
    private StateManager		stateManager;
    private MessageStore		messageStore;
    private SMEEventManager		eventManager;
    private MessageTrackingDB		messageTrackingDB;
    private static final Logger		logger = LogManager.getSystemLog();
    private volatile boolean		shuttingDown = false;

    private Collection resendRoutes;
    private TreeSet failTimes;
    
    public TrackingResenderThread(MessageTrackingDB messageTrackingDB,
    	 	StateManager stateManager, SMEEventManager eventManager)
    {
    	super(decryptString(""));// $NON-NLS-1$
	persistenceManager = PersistenceManager.getInstance();
	messageStore = persistenceManager.getMessageStore();
	this.resendRoutes = new ArrayList();
	this.failTimes = new TreeSet();
	this.messageTrackingDB = messageTrackingDB;
	this.stateManager = stateManager;
	this.eventManager = eventManager;
    }
    
    /**
     * Adds the routes to be monitored for messages to resend.
     * @param collection the collection of route names to be added.
     */
    synchronized public void addResendRoutes(Collection collection)
    {
	ArrayList arrayList = new ArrayList();
	arrayList.addAll(resendRoutes);
    	arrayList.addAll(collection);
    	resendRoutes = arrayList;
    }
    
    synchronized public void addResendRoute(String routeName)
    {
	ArrayList arrayList = new ArrayList();
	arrayList.addAll(resendRoutes);
    	arrayList.add(routeName);
    	resendRoutes = arrayList;
    }

    synchronized public void removeResendRoute(String routeName)
    {
	ArrayList arrayList = new ArrayList();
	arrayList.addAll(resendRoutes);
    	arrayList.remove(routeName);
    	resendRoutes = arrayList;
    }
    
    public void messageFailIn(long delay)
    {
	// round up to the nearest second and add the delay time
	long futureTime = ((System.currentTimeMillis() + 999) / 1000 + delay) * 1000;
	synchronized (this)
  	{
  	    failTimes.add(new Long(futureTime));
  	    notifyAll();
  	}
    }
    
    /**
     * Waits for a new time period to perform the resend operations.
     */
    public void waitForNextPeriod()
    {
    	synchronized (this)
    	{
    	    // If there are no fail times present wait till there is one.
    	    while (failTimes.isEmpty() && !shuttingDown)
    	    {
	    	try
	    	{
	    	    wait();
	    	}
	    	catch (InterruptedException ie)
	    	{
	    	    // ignore, the condition is checked again
	    	}
	    }
	    
	    if (shuttingDown)
	    {
		return;	// get out
	    }
	    
	    // get the next time when message should fail already stored
	    Long currentFailTime = (Long) failTimes.first();
	    long currentTime = System.currentTimeMillis();
    	    
	    if (currentFailTime <= currentTime)
	    {
		// drop the fail times that have already elapsed
		do
		{
		    if (currentFailTime > currentTime)
		    {
		        return;
		    }
		    failTimes.remove(currentFailTime);
		    if (failTimes.isEmpty())
		    {
		        return;	// everything's been removed...
		    }
		    currentFailTime = (Long) failTimes.first();
		} while (true);
    	    }
	    
	    // wait for the earliest fail time
	    failTimes.remove(currentFailTime);
	    while (currentFailTime > currentTime)
	    {
		// wait until the message should fail
		try
            	{
            	    wait(currentFailTime.longValue() - currentTime);
		}
		catch (InterruptedException ie)
		{
		    // ignore
		}
	    
		// now get out if fail time is up
		if (currentFailTime <= currentTime)
		{
		    return;
		}
	    
		if (!failTimes.isEmpty())
		{
	    	    // check if there's more precedence for the new one
	    	    Long newFailTime = (Long) failTimes.first();
		    if (newFailTime < currentFailTime)
		    {
		        // new fail time is earlier
			failTimes.remove(newFailTime);
			failTimes.add(currentFailTime);
			currentFailTime = newFailTime;
		    }
		}
		
		currentTime = System.currentTimeMillis();
	    }
	}
    }
    
    public void run() 
    {
	String	routeName = null;		
	logger.debug(decryptString(""));// $NON-NLS-1$
        try
        {
    	    while (!shuttingDown)
    	    {
	    	for (Iterator iter = resendRoutes.iterator(); iter.hasNext();)
	    	{
		    if (shuttingDown)
		    {
			return;
		    }
		    routeName =	(String) iter.next();
		    try
		    {
		    	int resendDelay = ((Integer) stateManager
			    .getTrackingPropertyForRoute(routeName,
			    decryptString(""))).intValue();// $NON-NLS-1$
			int maxResends	= ((Integer) stateManager
			    .getTrackingPropertyForRoute(routeName,
			    decryptString(""))).intValue();// $NON-NLS-1$
		    
		        if (resendDelay == 0)
			{
			    continue;
			}
		    
		    	long currentTime = System.currentTimeMillis();
		    	List listOfMsgs = messageTrackingDB.getListOfMsgsToResend(routeName, 
		    			currentTime - (resendDelay * 1000));
		    	int size = listOfMsgs.size();
		    	for (int i = 0; i < size; i++)
		    	{
			    PendingMessage pendingMessage = (PendingMessage) listOfMsgs.get(i);
			    if (-1 != pendingMessage.jmsId)
			    {
	    			// check if we've reach max resend
				if (-1 != maxResends && pendingMessage.resendCount >= maxResends)
				{
		    				messageTrackingDB.doFailTrack(pendingMessage.messageId);
		    				TrackingFailureEvent event = new TrackingFailureEvent
							(this, pendingMessage.jmsId, routeName, (String)
							StateManager.getInstance().getRouteObjectProperty
							(routeName, decryptString("")), pendingMessage.messageId);// $NON-NLS-1$
		    				eventManager.fireAdministrationEvent(event);
		    				continue;
	    			}
	    					
	    							
				    Message msg = messageStore.getMessage(pendingMessage.jmsId, true);
				    msg.setProperty(decryptString(""), "");// $NON-NLS-1$
				    logger.debug(new StringBuffer(
			    	    decryptString("")).append
						(pendingMessage.messageId).append(decryptString(""))// $NON-NLS-1$
						.append(pendingMessage.jmsId).toString());
				
				    persistenceManager.resendMessage(msg);
				}
		        }
		    }
		    catch (Throwable t)
		    {
			logger.error(new StringBuffer(decryptString("")).append(t.getMessage()).append 
				(decryptString("")).append(routeName).toString(), t);// $NON-NLS-1$
		    }
		}
		waitForNextPeriod();
	    }
        }
	catch (Throwable t)
	{
	    logger.error(decryptString(""), t);// $NON-NLS-1$
        }
	finally
	{
	    logger.debug(decryptString(""));// $NON-NLS-1$
	}
    }
  
    synchronized public void shutDown()
    {
	shuttingDown = true;
	notifyAll();
    }

	// xors each character with a key chosen by its position
	private static String decryptString(String str)
	{
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int i = 0;
		do
		{
			c[i] = (char) (c[i] ^ ((i % 5 == 3) ? 'U' : (i % 5 == 1) ? '}' : (i % 5 == 2) ? ']' : (i % 5 == 4) ? '^' : '<'));
			i++;
		}
		while (i < c.length);
		return new String(c);
	}
}
