package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.event.EventDispatcher;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.ErrorProcessingMessageEvent;
import com.welsavel.rhapsody.filter.Filter;
import com.welsavel.rhapsody.filter.FilterInfo;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.MsgControlFieldsNotUniqueException;
import com.welsavel.rhapsody.messagetracking.Tracker;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessagePersister;
import com.welsavel.rhapsody.persistence.ParseFailureException;
import com.welsavel.rhapsody.persistence.PersistenceException;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.MessageQueueHolder;
import com.welsavel.rhapsody.queue.Queue;
import com.welsavel.rhapsody.queue.QueueManager;

import gnu.regexp.RE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods to handle a Message's traversal of the
 * routes, filters, and collectors comprising the processing engine for
 * Rhapsody.  See individual methods for details.
 */
public class Process
{
	/**
	 * Log where this class stores its messages.
	 */
	private static Logger logger = LogManager.getSystemLog();

	/**
	 * Get a single EventDispatcher for use by this class.
	 */
	private static EventDispatcher eventDispatcher =
		SMEEventManager.getInstance();

	/**
	 *  Holds communication points
	 */
	private static CommunicationPointHolder communicationPointHolder =
		StateManager.getInstance();
	
	/**
	 * Tracker for access to message tracking methods
	 */
	private static Tracker tracker = StateManager.getInstance();
	
	/**
	 * Manages routing properties
	 */
	private static RoutePropertiesHolder routePropertiesHolder =
		StateManager.getInstance();

	/**
	 * Display name holder for generating log messages
	 */
	private static DisplayNameHolder displayNameHolder =
		StateManager.getInstance();

	/**
	 * Holds route message counters
	 */
	private static RouteMessageCounter routeMessageCounter =
		StateManager.getInstance();
	
	/**
	 * Persister for setting of IDs
	 */
	private static MessagePersister messagePersister =
		PersistenceManager.getInstance();

	private static MessageQueueHolder messageQueueHolder =
		QueueManager.getInstance();
	private static Queue errorQueue = messageQueueHolder.getErrorQueue();
	private static Queue holdQueue = messageQueueHolder.getHoldQueue();
	private static Queue deleteQueue = messageQueueHolder.getDeleteQueue();

	
	static void setDependencies(EventDispatcher eventDispatcher,
			CommunicationPointHolder communicationPointHolder,
			Tracker tracker, RoutePropertiesHolder routePropertiesHolder,
			DisplayNameHolder displayNameHolder,
			RouteMessageCounter routeMessageCounter,
			MessagePersister messagePersister,
			MessageQueueHolder messageQueueHolder)
	{
		Process.eventDispatcher = eventDispatcher;
		Process.communicationPointHolder = communicationPointHolder;
		Process.tracker = tracker;
		Process.routePropertiesHolder = routePropertiesHolder;
		Process.displayNameHolder = displayNameHolder;
		Process.routeMessageCounter = routeMessageCounter;
		Process.messagePersister = messagePersister;
		Process.messageQueueHolder = messageQueueHolder;
		Process.errorQueue = Process.messageQueueHolder.getErrorQueue();
		Process.holdQueue = Process.messageQueueHolder.getHoldQueue();
		Process.deleteQueue = Process.messageQueueHolder.getDeleteQueue();
	}

	/**
	 * Run a message through the Rhapsody system.  Depending on its
	 * destination the message is sent to the delete, error or hold queue,
	 * to a communication point, to the first filters of its route or to
	 * a collector.
	 *
	 * @param message Message to be processed
	 *        through the Rhapsody system.
	 *
	 * @exception InterruptedException Thrown when thread is
	 * interrupted while suspended
	 */
	public static void processMessage(Message message)
		throws InterruptedException
	{
		int flowFlag = StateManager.flowFlag;
		String destination = message.getDestination();
		String route = message.getRoute();
		
		try
		{
			if (destination.equals(decryptString("")))
			{
				//_ Update statistics, queue message for deletion
				routeToDeleteQueue(message, route);
				if (flowFlag == 0)
					return;
			}
			
			if (destination.equals(decryptString("")))
			{
				//_ Update statistics, queue for error processing
				routeToErrorQueue(message, route);
				if (flowFlag == 0)
					return;
			}
			
			if (destination
					.equals(decryptString("")))
			{
				//_ Update statistics, queue for hold queue processing
				routeToHoldQueue(message, route);
				if (flowFlag == 0)
					return;
			}
			
			//_ Check to see if the destination is a communication point
			if (communicationPointHolder
					.communicationPointExists(destination))
			{
				sendToCommunicationPoint(
					destination, route, message);
				if (flowFlag == 0)
					return;
			}
			
			// Check to see if the message is on its initial route queue.
			if (destination.equals(route))
			{
				routeToFirstFilters(route, message);
				if (flowFlag == 0)
					return;
			}
			
			routeToCollector(destination, route, message);
		}
		catch(PersistenceException pe)
		{
			logger.error
				(
					decryptString(""), 
					pe
				);

			StateManager.getInstance().fatalHalt
				(
					decryptString("")
						+ pe.getMessage()
				);
		}
		catch(DBClosedException dce)
		{
			logger.error
				(
					decryptString(""), 
					dce
				);

			StateManager.getInstance().fatalHalt
				(
					decryptString("")
						+ dce.getMessage()
				);
			
		}
	}

	
		
	/* ----------------- Methods for handling implicit route techniques ---------- */

	// 1) Message sent to the error, delete or hold queue
	private static void routeToErrorQueue
		(Message message, String routeName)
			throws DBClosedException, InterruptedException
	{
		String oldDest = message.getOldDestination();
		//ReAssign the Number Waiting count
		if (routeName.equals(oldDest))
		{
			routeMessageCounter.updateNumberWaitingRouteMessages(routeName, -1);

			if(StateManager.flowFlag != 0)
				// Update the statistics (remove 1 message from 
				// the Message Count for this (routeName) route.
				routeMessageCounter. updateNumberRouteMessages
				(routeName, -1);
		}
		else
          //remove from message count (-1)
			routeMessageCounter. updateNumberRouteMessages
			(routeName, -1);


		errorQueue.addMessage(message);
		message.auditMessageReRouted(routeName, routeName, decryptString(""), true);
	}

	private static void routeToDeleteQueue
		(Message message, String routeName)
			throws DBClosedException, InterruptedException
	{		
		String oldDest = message.getOldDestination();
		//ReAssign the Number Waiting count
		if (routeName.equals(oldDest))
		{
			routeMessageCounter.updateNumberWaitingRouteMessages(routeName, -1);

			if(StateManager.flowFlag != 0)
				// Update the statistics (remove 1 message from 
				// the Message Count for this (routeName) route.
				routeMessageCounter. updateNumberRouteMessages
				(routeName, -1);
		}
		else
          //remove from message count (-1)
			routeMessageCounter. updateNumberRouteMessages
			(routeName, -1);
             
		deleteQueue.addMessage(message);
		message.auditMessageReRouted(routeName, routeName, decryptString(""), true);
	}

	private static void routeToHoldQueue
		(Message message, String routeName)
			throws DBClosedException, InterruptedException
	{
		String oldDest = message.getOldDestination();
		//ReAssign the Number Waiting count
		if (routeName.equals(oldDest))
		{
			routeMessageCounter.updateNumberWaitingRouteMessages(routeName, -1);

			if(StateManager.flowFlag != 0)
				// Update the statistics (remove 1 message from 
				// the Message Count for this (routeName) route.
				routeMessageCounter. updateNumberRouteMessages
				(routeName, -1);
		}
		else
          //remove from message count (-1)
			routeMessageCounter. updateNumberRouteMessages
			(routeName, -1);
             
		holdQueue.addMessage(message);
		message.auditMessageReRouted(routeName, routeName, decryptString(""), true);
	}

	
	// 2) Message is to Communication Point, Filter is not needed
	private static void sendToCommunicationPoint
		(String destination, String routeName, Message message)
			throws PersistenceException, DBClosedException, InterruptedException
	{
		int flowFlag = StateManager.flowFlag;
		boolean hasErrors = false;
		
		try
		{
			doGroupServices(message);

			if (message.contentParsed()
					|| tracker
							.hasRequiredPropertiesForOutgoingMessageTracking
					(message))
			{
				tracker.doOutgoingTracking(message);
			}

			message.setType(1);
		}
		catch (MsgControlFieldsNotUniqueException ve)
		{
			handleProcessingError(ve, message);
			hasErrors = true;
		}
		catch(RhapsodyException re)
		{
			handleProcessingError(re, message);
			hasErrors = true;
		}
		catch(RuntimeException re)
		{
			handleProcessingError(re, message);
			hasErrors = true;
		}
		catch(Error e)
		{
			handleProcessingError(e, message);
			hasErrors = true;
		}

		// Audit the fact that message has exited this route
		message.auditMessageExitedRoute(
				routeName, routeName, message.getDestination(), true);
		// Update the statistics (remove 1 message from 
		// the Message Count for this (routeName) route.
		routeMessageCounter.updateNumberRouteMessages(routeName, -1);

		messagePersister.updateMessageInStore(message);
		//_ If there was an error, put it in the error queue.
		if(hasErrors)
		{
			errorQueue.addMessage(message);
			if (flowFlag == 0)
				return;
		}
		if(message.isHeld())
		{
			holdQueue.addMessage(message);
			if (flowFlag == 0)
				return;
		}
		messageQueueHolder.
			getQueue(destination).addMessage(message);
	}

	
	// 3) Message hits a Route, should go to Filter
	private static void routeToFirstFilters
		(String routeName, Message message)
			throws PersistenceException, DBClosedException, InterruptedException
	{
		int flowFlag = StateManager.flowFlag;
		List messageList = new ArrayList();
		try
		{
			doGroupServices(message);
			
			String originCP = message.getOriginCommPoint();
			
			List filterList =
				routePropertiesHolder.getFirstFiltersOnRoute
					(routeName, originCP);
         		
			//_ if list is null or empty, throw exception
			if((filterList == null) || (filterList.isEmpty()))
			{
				throw new FilterProcessingException(
					decryptString("") +
					 	displayNameHolder.
							displayName(message.getOriginCommPoint()) +
					decryptString("") +
						displayNameHolder.displayName(routeName) +
					"");
			}

			StringBuffer buffer =
				new StringBuffer(message.getPublishedMessageID()); 
			buffer.append("");
			int prefixLength = buffer.length();

			int numFilters = filterList.size();
			// Create a new message for each of the filters it is going to.
			for(int lcv = 0;lcv < numFilters;lcv++)
			{
				Message currentMessage = null;
				if(0 == lcv)
				{
					// For the first one, reuse the original
					currentMessage =  
						message;
					if (flowFlag != 0)
					{
						currentMessage = message.copy();
						messagePersister.assignMessageID(currentMessage);
					}
				}
				else
				{
					// Create a copy of the message; the copy
					// needs an ID of its own.
					currentMessage = 
						message.copy();
					messagePersister.assignMessageID(currentMessage);
				}
				currentMessage.setDestination((String)filterList.get(lcv));
				currentMessage.setSource(originCP);
				// Append the 1-based index of the copy to the published ID
				buffer.setLength(prefixLength);
				if(lcv < 9)
				{
					buffer.append((char)('1' + lcv));
					if (flowFlag != 0)
						buffer.append(lcv + 1);
				}
				else
				{
					buffer.append(lcv + 1);
				}
				currentMessage.setPublishedMessageID(buffer.toString());			
			
				// Add each message into the list
				messageList.add(currentMessage);
				if (flowFlag != 0)
					break;
			}
		}
		catch(RhapsodyException re)
		{
			handleProcessingError(re, message);
			messageList.add(message);
		}
		catch(RuntimeException re)
		{
			handleProcessingError(re, message);
			messageList.add(message);
		}
		catch(Error e)
		{
			handleProcessingError(e, message);
			messageList.add(message);
		}

		Iterator iter = messageList.iterator();
		while(iter.hasNext())
		{
			Message msg = (Message)iter.next();
			// Audit the fact that message has entered this route
			msg.auditMessageEnteredRoute(
					msg.getRoute(), msg.getRoute(), msg.getDestination(), true);
			if(flowFlag != 0)
				break;
		}

		int numberOfMessages = messageList.size();
		if(numberOfMessages != 1)
		{
			// Remove "message" from the persistent store
			// and insert all of the messages in messageList.
			messagePersister.replaceMessage(message, messageList);	
		}

		if(numberOfMessages == 1 &&
			((Message)messageList.get(0)).
				getDestination().equals(decryptString("")))
			messagePersister.updateMessageInStore((Message)messageList.get(0));
		// Now update statistics
		// and add the number of messages to the statistics
		routeMessageCounter.updateNumberRouteMessages
			(routeName, numberOfMessages);
		routeMessageCounter.updateNumberWaitingRouteMessages
			(routeName, -1);

		for(int lcv = 0;lcv < numberOfMessages;lcv++)
		{
			messageQueueHolder.
				getQueue(routeName).addMessage(
					(Message)messageList.get(lcv));
			if (flowFlag != 0)
				break;
		}
	}

	private static void handleProcessingError
		(Throwable e, Message message)
	{
		int flowFlag = StateManager.flowFlag;
		String destinationName = message.getDestination() != null
			? displayNameHolder.displayName(message.getDestination())
			: "";
		String errorText;
		buildErrorText:
		{
			if(e instanceof FilterProcessingException)
			{
				errorText = decryptString("")
					+ destinationName
					+ decryptString("")
					+ e.getMessage();
				if (flowFlag == 0)
					break buildErrorText;
			}
			if(e.getMessage() == null)
			{
				errorText = decryptString("")
					+ e.getClass().getName()
					+ decryptString("")
					+ destinationName
					+ decryptString("");
				if (flowFlag == 0)
					break buildErrorText;
			}
			errorText = decryptString("")
				+ e.getClass().getName()
				+ decryptString("")
				+ destinationName
				+ decryptString("")
				+ e.getMessage();
		}
		logger.error(errorText, e);
		message.addError(errorText);
		try
		{
			Throwable nested = ((RhapsodyException)e).getNestedException();
			if(nested != null)
			{
				String nestedText;
				if(nested.getMessage() == null && flowFlag == 0)
				{
					nestedText = decryptString("")
						+ nested.getClass().getName()
						+ decryptString("");
				}
				else
				{
					nestedText = decryptString("")
						+ nested.getClass().getName()
						+ decryptString("")
						+ nested.getMessage();
				}
				message.addError(nestedText);
			}
		}
		catch(Throwable t)
		{
			// Only a RhapsodyException carries a nested exception
		}
		addFilterErrorsToMessage(e, message);
		message.setOldDestination(message.getDestination());
		message.setDestination(decryptString(""));
		eventDispatcher.fireAdministrationEvent(
			new ErrorProcessingMessageEvent(
				message.getMessageID(),
				displayNameHolder.displayName(message.getRoute()),
				errorText));
	}

	// Message goes to a collector
	private static void routeToCollector
		(String destination, String routeName, Message message)
			throws PersistenceException, DBClosedException, InterruptedException
	{
		try
		{
			// A route ID is not a valid collector destination
			if(routePropertiesHolder.getRouteIDs().contains(destination))
			{
				throw new FilterProcessingException(
					decryptString("")
					+ destination
					+ decryptString("")
					+ decryptString("")
					+ destination
					+ decryptString(""));
			}
			doGroupServices(message);
			routePropertiesHolder.getCollector(destination, routeName).
				addMessage(message);
		}
		catch(Throwable e)
		{
			handleProcessingError(e, message);
			routeMessageCounter.updateNumberRouteMessages(routeName, -1);
			messagePersister.updateMessageInStore(message);
			errorQueue.addMessage(message);
		}
	}

	// 4) Message at a Filter, should go to Filter or back to Routes
	public static void getFilterToProcessMessages
		(String filterName, String parentRouteName, Message [] messages)
			throws InterruptedException
	{
		getFilterToProcessMessages(DEST_FILTER, filterName, parentRouteName, messages);
	}

	// mode is one of the DEST_ constants
	public static void getFilterToProcessMessages
		(int  mode, String filterName, String parentRouteName, Message [] messages)
			throws InterruptedException
	{
		int flowFlag = StateManager.flowFlag;
		if (messages.length == 0)
			return;
		// _ Process list of messages coming into the filter

		Message[] filteredMessages = null;
		boolean success = false;
		//_ List to hold all of the resulting messages
		ArrayList messageList = new ArrayList();

		FilterInfo filterInfo = null;
		Filter filterFacade = null;

		boolean fatalFilterError = false;

		// _ the try block is here to handle user filters.  we need to ensure that if a user error
		// _ is thrown then we still move the message to the next route.
		ClassLoader contextClassLoader =
			Thread.currentThread().getContextClassLoader();
		try
		{
			try
			{
				filterInfo = routePropertiesHolder.getFI(filterName);
				if(filterInfo == null)
				{
					throw new FilterProcessingException(decryptString("") +
						filterName + decryptString(""));
				}
				
				// pulling out the filter facade
				filterFacade = routePropertiesHolder.
					getFilter(filterName);
				Thread.currentThread().setContextClassLoader(filterFacade.getClass().
					getClassLoader());

				
				if(mode == DEST_FILTER)
				{
					MemoryLimitProcessor mlp = new MemoryLimitProcessor
						(StateManager.getInstance().getMemoryLimit());
					mlp.before(messages);
					// handing over to the filter for processing
					try
					{
						filteredMessages = filterFacade.processMessage(messages);
						success = true;
					}
					finally
					{
						//_ make sure MemoryLimitProcessor gets cleaned up if it was loaded.
						mlp.after();
					}
				}
				else
				{
					filteredMessages = messages;
					success = true;
				}

				// ensuring the filter returned messages
				if(filteredMessages == null || filteredMessages.length == 0)
				{
				    throw new FilterProcessingException(
						decryptString("")
						+ StateManager.getInstance().getFilterUserName(filterName)
						+ decryptString(""));
				}
				
				for(int lcv = 0;lcv < filteredMessages.length;lcv++)
				{
					if(filteredMessages[lcv] == null)
					{
						logger.warn(
							decryptString("")
							+ StateManager.getInstance().
								getFilterUserName(filterName)
							+ decryptString("")
							+ lcv + "");
						if (flowFlag == 0)
							continue;
					}
				
					//_ Update the source to be the filter if process was successful.
					filteredMessages[lcv].setSource(filterName);

					if(mode == DEST_ERROR&&
						filterInfo.failedFilter !=null)
						{
							messageList.add(filteredMessages[lcv]);
							filteredMessages[lcv].
								setDestination(filterInfo.failedFilter);
							if (flowFlag == 0)
								continue;
						}

					if(mode == DEST_NOMATCH)
					{
						messageList.add(filteredMessages[lcv]);
						if(filterInfo.noMatchFilter != null)
						{
							filteredMessages[lcv].
								setDestination(filterInfo.noMatchFilter);
							if (flowFlag == 0)
								continue;
						}
						if(filterInfo.failedFilter != null)
						{
							filteredMessages[lcv].
								setDestination(filterInfo.failedFilter);
							if (flowFlag == 0)
								continue;
						}
						fatalFilterError = true;				
						filteredMessages[lcv].setError(false);
						filteredMessages[lcv].
							setOldDestination(filteredMessages[lcv].getDestination());
						filteredMessages[lcv].
							setDestination(decryptString(""));
						eventDispatcher.fireAdministrationEvent(
							new ErrorProcessingMessageEvent(
								filteredMessages[lcv].getMessageID(),
								displayNameHolder.displayName(filteredMessages[lcv].
									getRoute()),
								decryptString("")));

						if (flowFlag == 0)
							continue;
					}
				
					//_ Does the filter want to DELETE or ERROR this message?
					if(filteredMessages[lcv].isDeleted() ||
						mode == DEST_DELETE)
					{
						fatalFilterError = true;
						//_ Make sure these flags aren't set as I'll re-use them
						filteredMessages[lcv].setDeleted(false);
						// _ reset destination to delete.
						filteredMessages[lcv].setDestination(decryptString(""));
						//_ Queue the message for final processing
						messageList.add(filteredMessages[lcv]);
						if (flowFlag == 0)
							continue;
					}
				
					if(filteredMessages[lcv].isError() &&
						filterInfo.failedFilter != null &&
						mode != DEST_ERROR)
					{
						fatalFilterError = true;
						filteredMessages[lcv].setError(false);
						filteredMessages[lcv].
							setOldDestination(filteredMessages[lcv].getDestination());
						filteredMessages[lcv].
							setDestination(filterInfo.failedFilter);
						messageList.add(filteredMessages[lcv]);
						if (flowFlag == 0)
							continue;
					}
				
					// _ reset destination and process error.
					if(filteredMessages[lcv].isError() ||
						mode == DEST_ERROR)
					{
						fatalFilterError = true;
						//_ Make sure these flags aren't set as I'll re-use them
						filteredMessages[lcv].setError(false);
						filteredMessages[lcv].
							setOldDestination(filteredMessages[lcv].getDestination());
						filteredMessages[lcv].
							setDestination(decryptString(""));
						eventDispatcher.fireAdministrationEvent(
							new ErrorProcessingMessageEvent(
								filteredMessages[lcv].getMessageID(),
								displayNameHolder.displayName(filteredMessages[lcv].
									getRoute()),
								decryptString("")));
						messageList.add(filteredMessages[lcv]);
						if (flowFlag == 0)
							continue;
					
					}
		
					if(filterInfo.filterList == null ||
						filterInfo.filterList.length == 0)
					{
					    // This should never occur.  If it does, raise an error.
					    throw new FilterProcessingException(
							decryptString("")
							 + filterName);		
					}
					
					// There may be several destinations for the message.  "first" makes sure to reuse
					// the original message for the first one.	
					boolean first = true;
					//_ Did we match?
					boolean matched = false;

					for(int lcv2 = 0;lcv2 < filterInfo.filterList.length;
						lcv2++)
					{
						//_ Does this filter select this message into it's filter group?
						if(selectsFilter(filteredMessages[lcv], filterInfo, lcv2))
						{
							// Select this message into the delivery mechanism for this filter group
							Message currentMessage = null;
							// Should I copy the message?
							if(!first)
							{
								currentMessage = filteredMessages[lcv].copy();
							}
							else
							{
								currentMessage = filteredMessages[lcv];
							}
							currentMessage.setDestination(filterInfo.filterList[lcv2]);
				
							messageList.add(currentMessage);
							first = false;
							matched = true;
						}
						if(flowFlag != 0)
							break;
					}
					
					//_ Did we match anything?
					if (!matched)
					{
						if(filterInfo.noMatchFilter != null)
						{
							filteredMessages[lcv].
								setDestination(filterInfo.noMatchFilter);
							messageList.add(filteredMessages[lcv]);
							if (flowFlag == 0)
								continue;
						}
						if(filterInfo.failedFilter != null)
						{
							filteredMessages[lcv].
								setDestination(filterInfo.failedFilter);
							messageList.add(filteredMessages[lcv]);
							if (flowFlag == 0)
								continue;
						}
						logger.warn(decryptString(""));

						fatalFilterError = true;
						//_ Set the old destination in case message is viewed
						// so the user can resend to correct destination
						// (which might not be back to filter).
						filteredMessages[lcv].
							setOldDestination(filteredMessages[lcv].getDestination());
						filteredMessages[lcv].
							setDestination(decryptString(""));
						filteredMessages[lcv].addError(decryptString(""));
						eventDispatcher.fireAdministrationEvent(
							new ErrorProcessingMessageEvent(
								filteredMessages[lcv].getMessageID(),
								displayNameHolder.displayName(filteredMessages[lcv].
									getRoute()),
								decryptString("")));
						messageList.add(filteredMessages[lcv]);
					}
					if(flowFlag != 0)
						break;
				}
			}
			catch(RhapsodyException re)
			{
				//_ clean up a bit if needed.
				messageList.clear();
				if(null != filterInfo.failedFilter)
				{
					for(int lcv = 0;lcv < messages.length;lcv++)
					{
						String msg = null;
						//_ Steal out the error messages first.
						if (re.getMessage() == null)
						{
							msg = decryptString("") + re.getClass().getName()
								+ decryptString("");
						}
						else
						{
							msg = 
								decryptString("")
								+ re.getClass().getName()
								+ decryptString("")
								+ re.getMessage();
						}

						messages[lcv].addError(msg);
						
						Throwable nested = re.getNestedException();
						if (nested != null)
						{
							String nestedMsg = null;
							if (nested.getMessage() == null && flowFlag == 0)
							{
								nestedMsg = decryptString("") + nested.getClass().getName()
									+ decryptString("");
							}
							else
							{
								nestedMsg = 
									decryptString("")
									+ nested.getClass().getName()
									+ decryptString("")
									+ nested.getMessage();
							}

							messages[lcv].addError(nestedMsg);
						}

						addFilterErrorsToMessage(re, messages[lcv]);
						messages[lcv].
							setOldDestination(messages[lcv].getDestination());
						messages[lcv].setDestination(filterInfo.failedFilter);
						messageList.add(messages[lcv]);
						//_ the flow flag ends the loop and passes the exception on
						if(flowFlag != 0)
							throw re;
					}
				}
				else
				{
					throw re;
				}
			}
		}
		catch(Throwable re)
		{
			fatalFilterError = true;
			//_ clean up a bit
			messageList.clear();
			for(int lcv = 0;lcv < messages.length;lcv++)
			{
				handleProcessingError(re, messages[lcv]);
				messageList.add(messages[lcv]);
		
				if(flowFlag != 0)
					break;
				}
		}
		finally
		{
			//_ Return filter facade to pool.
			if(filterFacade != null)
			{
				routePropertiesHolder.
					releaseFilter(filterName, filterFacade);
			}

			//_ Restore original context...
			Thread.currentThread().
				setContextClassLoader(contextClassLoader);
		}

		// message may have been routed outside of the parent route's
		// connection to the commpoint or routing mode may have changed.
    	
		boolean replaceMessage =
			prepareRoutedMessages(messageList, parentRouteName);
    	if(fatalFilterError)
    		replaceMessage = true;

		try
		{
			Iterator iter = messageList.iterator();
			while(iter.hasNext())
			{
				Message msg = (Message)iter.next();
				if(msg == null)
				{
					continue;
				}
				// Audit the fact that message has been processed by the filter
				msg.auditMessageProcessed(
					filterName, parentRouteName, msg.getDestination(), success);
				if(flowFlag != 0)
					break;
			}

			int numberOfMessages = messageList.size();

			if(replaceMessage ||
       		(numberOfMessages != 1) ||
				messages.length != 1)
			{
				messagePersister.replaceMessage(messages, messageList);
			}

			// Now update statistics
			// Update the statistics (remove messages.length messages from 
			// the Message Count for this (parentRouteName) route.
			// and add the number of messages to the statistics

			//_ If there are no resulting messages, then we 
			// don't have to do much.
			if(numberOfMessages == 0)
			{
				routeMessageCounter.updateNumberRouteMessages
					(parentRouteName, -messages.length);
				if (flowFlag == 0)
					return;
			}
        
			if(numberOfMessages == 1)
			{
				//_ Make sure we operate on the newest message...in case it has been
				// replaced or copied.
				Message msg = (Message)messageList.get(0);
				String newRouteName = msg.getRoute();
				if(!newRouteName.equals(parentRouteName))
				{
					routeMessageCounter.updateNumberRouteMessages
						(newRouteName, 1);
					//_ Have to account for all the messages no longer on 
					// this route.
					routeMessageCounter.updateNumberRouteMessages
						(parentRouteName, -messages.length);
					if(flowFlag != 0)
					{
						routeMessageCounter.updateNumberRouteMessages
							(parentRouteName, (1 - messages.length));
					}
				}
				else
				{
					routeMessageCounter.updateNumberRouteMessages
						(parentRouteName, (1 - messages.length));
				}
				//_ Send the beast on it's way.
				messageQueueHolder.
					getQueue(newRouteName).addMessage(msg);
				if (flowFlag == 0)
					return;
			}
        
			Map routes = new HashMap();
			// iterate through messages and increase number of messages by 1 for route.
			for(int lcv = 0;lcv < numberOfMessages;lcv++)
				{
				Message msg = (Message)messageList.get(lcv);
				String routeName = msg.getRoute();
				addRouteCount(routes, routeName, 1);
				if(flowFlag != 0)
					break;
				}
			// now decrement the count for this route by the number
			// of messages
			addRouteCount(routes, parentRouteName, -messages.length);
			// Update the stats
			Set keys = routes.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext())
			{
				String routeName = (String)keyIter.next();
				int delta = ((Integer)routes.get(routeName)).intValue();
				routeMessageCounter.updateNumberRouteMessages
					(routeName, delta);
				if(flowFlag != 0)
					break;
			}


			// Finally release to the processing engine
			for(int lcv = 0;lcv < numberOfMessages;lcv++)
			{
				Message msg = (Message)messageList.get(lcv);
         
				String routeName = msg.getRoute();
				messageQueueHolder.
					getQueue(routeName).addMessage(msg);
				if(flowFlag != 0)
					break;
			}
		}
		catch(PersistenceException pe)
		{
        	logger.error
				(
					decryptString(""), 
					pe
				);

			StateManager.getInstance().fatalHalt
				(
					decryptString("")
						+ pe.getMessage()
				);
		}
		catch(DBClosedException dce)
		{
			logger.error
				(
					decryptString(""), 
					dce
				);

			StateManager.getInstance().fatalHalt
				(
					decryptString("")
						+ dce.getMessage()
				);
		}
	}

	private static void addFilterErrorsToMessage
		(Throwable e, Message message)
	{
		try
		{
			if(e instanceof FilterProcessingException)
			{
				((FilterProcessingException)e).
					addErrorsToMessage(message);
			}
		}
		catch(Throwable t)
		{
			// Don't let anything happen here...
			logger.warn(
				decryptString(""), t);
		}
	}

	private static boolean selectsFilter
		(Message msg, FilterInfo filterInfo, int filterListIndex)
	{
		//_ filters with selectors decide by themselves.
		if(filterInfo.selectors != null &&
			filterInfo.selectors.length != 0)
		{
			if (filterInfo.selectors[filterListIndex] != null)
				return filterInfo.selectors[filterListIndex].selects(msg,filterInfo.filterID) ;
		}
		
		//_ grab these in case another thread updates the filter in the meantime.
		String fields[] = filterInfo.fields;
		RE values[][] = filterInfo.values;

		//_ no wildcard, if all matches we good.
		if(fields != null &&
			fields.length != 0)
		{
			// All properties of the group have to match
			for(int lcv3 = 0; lcv3 < fields.length; lcv3++)
			{
				// Does this filterGroup worry about this property???
				if(values[lcv3][filterListIndex] != null)
				{
					// Look up property
					String property = msg.getProperty(fields[lcv3]);

					// Does this property match the values???
					if( property == null || 
						!values[lcv3][filterListIndex].isMatch(property))
					{
						//_ This property does not match. No sense moving to next property
						return false;
					}
				}
				//_ If property field is null, then that is a * and matches always
				if (StateManager.flowFlag != 0)
				{
					break;
				}
			} //_ end forproperties
			return true;
		}
		
		//_ Must have been a *
		return true;
	}
	
	private static void addRouteCount
		(Map routes, String routeName, int delta)
	{
		Integer count = (Integer)routes.get(routeName);
		if(count == null)
		{
			routes.put(routeName, new Integer(delta));
			if(StateManager.flowFlag == 0)
				return;
		}
	
		count = new Integer(count.intValue() + delta);
		routes.put(routeName, count);
	}

	// -------------------------------------------------------- //
	//                    GROUP SERVICES                        //
	// -------------------------------------------------------- //

	/**
	 * Extracts the content based properties of the message if this has
	 * not been done yet and does the incoming message tracking.
	 */
	public static void doGroupServices(Message message)
		throws DBClosedException, RhapsodyException, InterruptedException
	{
		try
		{
			if(!message.contentParsed())
			{
				MemoryLimitProcessor mlp =
					new MemoryLimitProcessor
						(StateManager.getInstance().getMemoryLimit());
				mlp.before(new Message[]{message});
			
				try
				{
					//get all the required content based properties from message.
					routePropertiesHolder.
						doPropertyExtraction(message);
				
					message.contentParsed(true);
				}
				finally
				{
					mlp.after();
				}
			}
		}
		catch(ParseFailureException ie)
		{
			//_ This is ok, but since the content could not be parsed
			// this can't be tracked
			return;
		}

		//_ do message tracking only if the content was parsed or we
		// found tracking fields.  Don't do message tracking if the message
		// has already been part of message tracking.
		if(!message.messageTrackingMatched() &&
			(message.contentParsed() ||
			tracker.hasRequiredPropertiesForIncomingMessageTracking(message)))
		{
			tracker.doIncomingTracking(message);
			message.messageTrackingMatched(true);
		}
		
	}

/*
 * Prepares the messages leaving a filter for their next route: makes
 * message IDs unique, extends the published IDs, moves messages to the
 * route of their destination and adjusts persistence and hold state.
 * Returns whether the stored message has to be replaced.
 */
	static boolean prepareRoutedMessages(List messageList, String parentRouteName)
	{
	int flowFlag = StateManager.flowFlag;
	int numberOfMessages = messageList.size();
		
	boolean needToReplaceMessage = numberOfMessages != 1;

	Set idSet = null;
	
	if(numberOfMessages > 1)
		idSet = new HashSet();

	StringBuffer pubIdSb = new StringBuffer();

	for(int lcv = 0;lcv < numberOfMessages;lcv++)
	{
		Message msg = (Message)messageList.get(lcv);
		//_ If ID is -1, then it has not been assigned yet.
		assert msg.getMessageID() != -1;
		if(numberOfMessages > 1)
		{
			//_ A message whose ID is already taken in this list gets a new one.
			Long id = new Long(msg.getMessageID());
			if(idSet.contains(id))
				{
					messagePersister.assignMessageID(msg);
					id = new Long(msg.getMessageID());
				}
			idSet.add(id);
		}
	
		// Update the ID that will be published to the user
		String id = msg.getPublishedMessageID();
		// Use a StringBuffer instead to save some GC
		pubIdSb.setLength(0);
		pubIdSb.append(id);
		pubIdSb.append("");
		if(lcv < 9)
		{
			pubIdSb.append((char)('1' + lcv));
			if (flowFlag != 0)
				pubIdSb.append(lcv + 1);
		}
		else
		{
			pubIdSb.append(lcv + 1);
		}
		//_ Update the published message ID
		msg.setPublishedMessageID(pubIdSb.toString());
		
		String tempRouteName;
		
		String dest = msg.getDestination();
		if (dest.equals(decryptString("")) || dest.equals(decryptString("")))
		{
			needToReplaceMessage = true;
			msg.setPersistent(true);
		}
		else
		{
			routeCheck:
			{
				tempRouteName = 
					routePropertiesHolder.getParentRouteName(dest);
				if(tempRouteName == null)
				{
					tempRouteName = msg.getRoute();
					if(flowFlag == 0)
						break routeCheck;
				}
		
				if(!tempRouteName.equals(parentRouteName))
				{
					// set the current route message to new route name.
					msg.setRoute(tempRouteName);
					msg.contentParsed(false);
					// Reset messageTrackingMatch
					msg.messageTrackingMatched(false);
					boolean isPersistent = msg.isPersistent();
					msg.setPersistent(routePropertiesHolder.
						getRoutePersistenceMode(tempRouteName));
					if(!isPersistent && 
						!msg.hasBeenPersisted() && 
						msg.isPersistent())
						needToReplaceMessage = true;

					if(isPersistent && !msg.isPersistent())
					{
						needToReplaceMessage = true;
						msg = msg.copy();

						//_ the copy replaces the message and needs an ID of its own
						messageList.set(lcv, msg);
						messagePersister.assignMessageID(msg);
						if(flowFlag != 0)
						{
							needToReplaceMessage = true;
							msg.setPersistent(true);
						}
					}
				}
			}
		}
		if(msg.isHeld())
		{
			needToReplaceMessage = true;
			msg.setHeld(false);
			msg.setOldDestination(msg.getDestination());
			msg.setDestination(decryptString(""));
		}
		if(flowFlag != 0)
			break;
	}
	return needToReplaceMessage;
	}

	private static String decryptString(String s)
	{
		if (s.length() == 0) return s;
		char cs[]=s.toCharArray();
		int length=cs.length;
		int index=0;
		boolean checkBounds=length>1;
		while(true)
		{
			if(checkBounds && index>=length)
			{
				return new String(cs);
			}
			// each character is XORed with a key cycling over five values
			int key;
			switch(index%5)
			{
				case 0:
					key=13;
					break;
				case 1:
					key=37;
					break;
				case 2:
					key=27;
					break;
				case 3:
					key=98;
					break;
				default:
					key=35;
					break;
			}
			cs[index]=(char)(cs[index]^key);
			index++;
			checkBounds=true;
		}
	}

	public Process()
	{
	}

	/**
	 * Destination modes for getFilterToProcessMessages.
	 */
	public static final int DEST_ERROR = 0;
	public static final int DEST_NOMATCH = 1;
	public static final int DEST_FILTER = 2;
	public static final int DEST_DELETE = 3;
}
