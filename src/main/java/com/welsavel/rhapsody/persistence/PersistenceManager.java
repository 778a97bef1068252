/*
 * Singleton that connects a pluggable MessageStore to the engine's queues and route counters.
 * initialise must run first: it stores the StateManager and QueueManager, picks and initialises
 * the store, and configures the archive schedulers. start then replays the stored messages through
 * the restoreMessage callback, and runs any tasks that were deferred into pendingRestores. The
 * operations for resend, delete, undelete, hold and release each take a message from one queue,
 * write the change through doTransaction, put the message on its next queue, and adjust the
 * StateManager's waiting or route counts.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.OldMessageTrackingManager;
import com.welsavel.rhapsody.messagetracking.RegisteredForAutomaticResendTag;
import com.welsavel.rhapsody.messagetracking.ResendException;
import com.welsavel.rhapsody.messagetracking.SynchronousResendMessageTag;
import com.welsavel.rhapsody.queue.Queue;
import com.welsavel.rhapsody.queue.QueueException;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.util.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PersistenceManager implements MessageRestorer, MessagePersister, MessageResender {
	/**
	 * Created eagerly in the static block. The private constructor is empty, so the logger still
	 * being unassigned while the instance is built has no effect.
	 */
	private static final PersistenceManager instance;
	private static final Logger logger; //logger for this class
	private static final String blankTextOne = "";
	private static final String blankTextTwo = "";


	//configurable members
	private MessageStore messageStore;
	private StateManager stateManager;
	private QueueManager queueManager;
	private ArchiveCleanupScheduler archiveCleanupScheduler;
	private ArchiveStatsScheduler archiveStatsScheduler;
	//restore tasks deferred while start() restores the store, null otherwise
	private List pendingRestores;

	static {
		instance = new PersistenceManager();
        logger = LogManager.getSystemLog();
	}
	private PersistenceManager() {
	}
	public static PersistenceManager getInstance() {
		return instance;
	}

	/**
	 * Returns false after logging a fatal error if the store class cannot be loaded, or if the
	 * store or either scheduler fails to initialise. Returns true only when every step succeeds.
	 */
	public boolean initialise(Configuration configuration, StateManager stateManager, QueueManager queueManager) {
	    boolean loop = Message.loopGuard != 0;

	    this.stateManager = stateManager;
	    this.queueManager = queueManager;

		boolean persistenceOn;

		// An engine object property takes precedence over configuration. Boolean.valueOf yields
		// true only for "true" in any letter case, so any other set value turns persistence off.
		String persOn = (String) stateManager.getEngineObjectProperty(lookupText(""));
		if (persOn != null) {
			persistenceOn = Boolean.valueOf(persOn).booleanValue();
			if (loop)
				persistenceOn = configuration.getAsboolean(lookupText(""), true);
		} else {
			persistenceOn = configuration.getAsboolean(lookupText(""), true);
		}

		// Persistence being off is only logged. The store is still chosen and initialised below.
		if (!persistenceOn) {
		    logger.error(lookupText(""));
		}

	    String SQLStoreClass;

		// As with the persistence flag, the engine property overrides the configured store class
		// name.
		String SQLStoreClassPersonality = (String)stateManager.getEngineObjectProperty(lookupText(""));
		if (SQLStoreClassPersonality == null) {
			SQLStoreClass = configuration.get(lookupText(""));
		} else {
			SQLStoreClass = SQLStoreClassPersonality;
		}

	    // With no class name the default DBMessageStore is used. Otherwise the class is loaded by
	    // reflection through its no-argument constructor. A missing class, or one that is not a
	    // MessageStore, causes the cast or load to throw, and initialisation fails.
	    if (SQLStoreClass == null)
	    	messageStore = new DBMessageStore();
	    if (SQLStoreClass != null || loop)
	    {
	    	try
	    	{
	    		messageStore = (MessageStore) Class.forName(SQLStoreClass).newInstance();
	    	}
	    	catch (Exception e)
	    	{
	    		logger.fatal(lookupText(""), e);
	    		return false;
	    	}
	    }

	    try
	    {
	    	// Each of the three failure kinds aborts initialisation, but messageStore remains
	    	// assigned to the instance that failed.
	    	messageStore.init(configuration);
	    }
	    catch (PersistenceException e)
	    {
	    	logger.fatal(lookupText(""), e);
	    	return false;
	    }
	    catch (DBClosedException e)
	    {
	    	logger.fatal(lookupText(""), e);
	    	return false;
	    }
	    catch (InterruptedException e)
	    {
	    	logger.fatal(lookupText(""), e);
	    	return false;
	    }

	    try
	    {
			// The schedulers are configured in sequence. If the stats scheduler fails, the cleanup
			// scheduler stays configured even though false is returned.
			archiveCleanupScheduler = new ArchiveCleanupScheduler();
			archiveCleanupScheduler.configure(configuration);
	    }
 	    catch (Exception e)
 	    {
			logger.fatal(lookupText(""), e);
			return false;
		}

	    try
	    {
			archiveStatsScheduler = new ArchiveStatsScheduler();
			archiveStatsScheduler.configure(configuration);
	    }
 	    catch (Exception e)
 	    {
			logger.fatal(lookupText(""), e);
			return false;
		}

	    logger.debug(lookupText(""));
		return true;
	}

	/**
	 * pendingRestores is non-null only for the duration of this method, which lets restoreMessage
	 * defer work while the store is iterating. The deferred tasks run after restore returns, in
	 * the order they were added. If an exception occurs, it is logged, false is returned and
	 * pendingRestores is left non-null.
	 */
	public boolean start() {
		try
		{
			pendingRestores = new LinkedList();
			getMessageStore().restore(this);
			Iterator iterator = pendingRestores.iterator();
			while (iterator.hasNext()) {
				Runnable runnable = (Runnable)iterator.next();
				runnable.run();
				if (Message.loopGuard != 0)
					break;
			}
			// Cleared so that restoreMessage calls made after startup no longer queue deferred
			// tasks.
			pendingRestores = null;
			return true;
		}
		catch (Exception exception)
		{
			logger.error(lookupText(""), exception);
			return false;
		}
	}

	public boolean shutDown() {
		return true;
	}

	public MessageStore getMessageStore() {
		return messageStore;
	}
	/**
	 * Called back by the store once for each stored message. If the message's route exists, it is
	 * counted and placed on that route's queue. Otherwise a warning is logged and, during start, a
	 * DestinationUpdateTask is deferred.
	 */
	public void restoreMessage(MessageWrapper messageWrapper) throws DBClosedException, InterruptedException {
	    boolean loop = Message.loopGuard != 0;

		String destination = messageWrapper.getDestination();
		assert !destination.equals(lookupText(""));
		assert !destination.equals(lookupText(""));
		assert !destination.equals(lookupText(""));
		String route = messageWrapper.getRoute();
		// Counting rule shared with resend and undelete. For route "R" with destination "R", the
		// waiting count of R rises by one. With destination "CP1", R's route-message count rises
		// instead.
		if (stateManager.routeExists(route))
		{
			if (route.equals(destination))
			{
				stateManager.updateNumberWaitingRouteMessages(route, 1);
				if (loop)
					stateManager.updateNumberRouteMessages(route, 1);
			} else
			{
				stateManager.updateNumberRouteMessages(route, 1);
			}
			// The message goes on the route's queue whatever its destination is.
			queueManager.getQueue(route).addMessage(messageWrapper);
			if (!loop)
				return;
		}
		logger.warn((new StringBuffer()).append(lookupText("")).append(messageWrapper.getMessageID()).append(lookupText("")).append(messageWrapper.getRoute()).append(lookupText("")).toString());
		// Outside start, an unknown route only produces the warning.
		if (pendingRestores != null)
			pendingRestores.add(new DestinationUpdateTask(this, messageWrapper, destination));
	}


	public void assignMessageID(Message message)
	{
		messageStore.assignMessageID(message);
	}

	/**
	 * Works on a copy, so the original message keeps its ID and fields. The copy gets a fresh ID
	 * and records the old one. It also gets type 3 and a new input timestamp, and its parsed and
	 * tracking-matched flags are cleared. A copy without an origin communication point cannot be
	 * resent.
	 */
	public void resendMessage(Message message) throws DBClosedException,
            RhapsodyException, ResendException, InterruptedException {
	    boolean loop = Message.loopGuard != 0;

		Message copy = message.copy();
		long oldMessageID;
		oldMessageID = message.getMessageID();
		assignMessageID(copy);
		copy.setOldMessageID(oldMessageID);
        copy.setProperty(lookupText(""),
                lookupText(""));
		copy.setType(3);
		copy.setInputTimestamp(System.currentTimeMillis());
		copy.contentParsed(false);
		copy.messageTrackingMatched(false);
		if (copy.getOriginCommPoint() == null)
			throw new ResendException(lookupText(""));
		String destination = copy.getDestination();
		// The destination must be non-null and name an existing communication point, filter or
		// route. Otherwise ResendException is thrown.
		if (!(destination == null || (!stateManager.communicationPointExists(destination) && !stateManager.filterExists(destination) && !stateManager.routeExists(destination))))
		{
			String route = copy.getRoute();
			// A missing or unknown route is accepted only when the destination is a communication
			// point.
			if ((route == null || !stateManager.routeExists(route)) && !stateManager.communicationPointExists(destination)) {
				throw new ResendException((new StringBuffer()).append(lookupText("")).append(route).append(lookupText("")).toString());
			} else {
				copy.auditMessageReRouted(route, route, destination, true);
				// The persistence mode comes from the route and must be set before addMessage,
				// because addMessage stores only persistent messages.
				copy.setPersistent(stateManager.getRoutePersistenceMode(route));
				addMessage(copy);
				stateManager.doResendTracking(copy);
				OldMessageTrackingManager.getInstance().doResendTracking(copy);
				// With no route, only a communication-point destination can reach this point, so
				// the copy is queued directly on that destination's queue.
				if (route == null) {
					assert stateManager.communicationPointExists(destination);
					queueManager.getQueue(destination).addMessage(copy);
					if (!loop)
						return;
				}
				if (route.equals(destination)) {
					stateManager.updateNumberWaitingRouteMessages(route, 1);
					if (loop)
						stateManager.updateNumberRouteMessages(route, 1);
				} else {
					stateManager.updateNumberRouteMessages(route, 1);
				}
				queueManager.getQueue(route).addMessage(copy);
				return;
			}
		} else
		{
			throw new ResendException((new StringBuffer()).append(lookupText("")).append(destination).append(lookupText("")).toString());
		}
	}

	/**
	 * Passes a null handle, which selects the non-synchronous tagging in prepareResend.
	 */
	public void resendTrackedMessage(long resendMessageTrackingID, long messageID, String destination) throws DBClosedException, ResendException, InterruptedException {
		resendTrackedMessage(resendMessageTrackingID, messageID, destination, null);
	}

	public void resendTrackedMessage(long resendMessageTrackingID, long messageID, String destination, String synchronousResendHandle) throws DBClosedException, ResendException, InterruptedException {
		// If no stored message has this ID, a warning is logged instead of an exception being
		// thrown.
		Message message = messageStore.getMessage(messageID, true);
		if (message != null)
		{
			prepareResend(resendMessageTrackingID, message, destination, synchronousResendHandle);
			if (Message.loopGuard == 0)
				return;
		}
		logger.warn((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).append(resendMessageTrackingID).append(lookupText("")).append(destination).append(lookupText("")).toString());
	}

	/**
	 * Unlike resendMessage, this modifies the fetched message itself. The destination must be a
	 * communication point, and the message must have both an origin communication point and a
	 * route.
	 */
	private void prepareResend(long resendMessageTrackingID, Message message, String destination, String synchronousResendHandle) throws DBClosedException, ResendException, InterruptedException {
		if (!stateManager.communicationPointExists(destination))
			throw new ResendException((new StringBuffer()).append(lookupText("")).append(destination).append(lookupText("")).toString());
		long oldMessageID = message.getMessageID();
		assignMessageID(message);
		message.setOldMessageID(oldMessageID);
        message.setProperty(lookupText(""),
                lookupText(""));
		message.setType(3);
		message.setInputTimestamp(System.currentTimeMillis());
		message.contentParsed(false);
		message.messageTrackingMatched(false);
		// A synchronous resend carries a RegisteredForAutomaticResendTag built with the extra true
		// argument, plus a SynchronousResendMessageTag holding the handle. Otherwise only the
		// plain registration tag is added.
		if (synchronousResendHandle != null)
		{
			message.putMessageTag(new RegisteredForAutomaticResendTag(resendMessageTrackingID, true));
			message.putMessageTag(new SynchronousResendMessageTag(synchronousResendHandle));
			if (Message.loopGuard != 0)
				message.putMessageTag(new RegisteredForAutomaticResendTag(resendMessageTrackingID));
		} else
		{
			message.putMessageTag(new RegisteredForAutomaticResendTag(resendMessageTrackingID));
		}
		if (message.getOriginCommPoint() == null)
			throw new ResendException(lookupText(""));
		String route = message.getRoute();
		if (route == null) {
			throw new ResendException(lookupText(""));
		}
		// The destination is overwritten with the requested communication point before auditing
		// and storing, so the stored record reflects the resend target.
		message.setDestination(destination);
		message.auditMessageReRouted(route, route, destination, true);
		message.setPersistent(stateManager.getRoutePersistenceMode(route));
		addMessage(message);

		// Uses prependMessage on the destination queue, where the other paths call addMessage.
		queueManager.getQueue(destination).prependMessage(message);
	}

	/**
	 * Removes the message from the store and resets it. If either step throws, the message is put
	 * back on deletionQueue and the exception is rethrown to the caller.
	 */
	public void deleteResentMessageFromQueue(long messageID, Queue deletionQueue) throws Exception
	{
		Message message = deletionQueue.getMessageByID(messageID);
		if (null == message)
                throw new QueueException(new StringBuffer().append(lookupText("")).append(messageID).append(lookupText("")).append(deletionQueue.getName()).append(lookupText("")).toString());
        String destination = message.getDestination();
		// The current destination is saved as the old destination unless it is one of the two
		// looked-up names, in which case the earlier saved value is kept.
		if(!destination.equals(lookupText(""))&&
				!destination.equals(lookupText("")))
		{
			message.setOldDestination(message.getDestination());
		}
		message.setDestination(lookupText(""));

        try {
            removeMessage(message);
            message.reset();
        }
        catch (Exception e) {
            deletionQueue.addMessage(message);
            throw e;
        }
	}

	/**
	 * In the delete queue itself, the message is removed from the store. From any other queue, it
	 * is stored with its new destination and moved to the delete queue. If its body is missing, it
	 * is dropped from the store instead.
	 */
	public void deleteMessageFromQueue(long messageID, Queue deletionQueue) throws QueueException, DBClosedException, InterruptedException
	{
	    boolean loop = Message.loopGuard != 0;

		Message message = deletionQueue.getMessageByID(messageID);
		if (null == message)
		{
			throw new QueueException((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).append(deletionQueue.getName()).append(lookupText("")).toString());
		}
		String destination = message.getDestination();
		if( !destination.equals(lookupText("")) &&
				!destination.equals(lookupText("")) &&
				!destination.equals(lookupText(""))) {
			message.setOldDestination(message.getDestination());
		}
		message.setDestination(lookupText(""));

		// If any step throws, transactionDone stays false and the finally block returns the
		// message to deletionQueue. The exception then propagates, so the counter updates below
		// are skipped.
		boolean transactionDone = false;
		try {
			//If we are in the delete queue already, all we do is remove the message from the system
			boolean inDeleteQueue = deletionQueue == queueManager.getDeleteQueue();
			if (inDeleteQueue) {
				removeMessage(message);
				message.reset();
			}

			if (!inDeleteQueue || loop) {
				try {
	                updateMessageInStore(message);
					queueManager.getDeleteQueue().addMessage(message);
				}
				catch (MessageBodyNotFoundException e) {
					logger.error((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).toString(), e);
				    removeMessage(message);
				    message.reset();
				}
			}
			transactionDone = true;
		} finally {
			if (!transactionDone) {
				deletionQueue.addMessage(message);
			}
		}

		// Counts change only when the queue is named after a route. For a message whose route
		// equals its old destination, the waiting count drops by one. Otherwise the route count
		// drops, unless the old destination is a communication point.
		if (!stateManager.routeExists(deletionQueue.getName()))
			return;
		if (message.getRoute().equals(message.getOldDestination()))
		{
			stateManager.updateNumberWaitingRouteMessages(message.getRoute(), -1);
			if (!loop)
				return;
		}
		if (!stateManager.communicationPointExists(message.getOldDestination())) {
			stateManager.updateNumberRouteMessages(message.getRoute(), -1);
		}
	}

	/**
	 * Requires the message to be in the delete queue, to have a saved old destination and to have
	 * an existing route. If either of the last two checks fails, the message is put back on the
	 * delete queue before the exception is thrown.
	 */
	public void undeleteMessage(long messageID) throws Exception
	{
	    boolean loop = Message.loopGuard != 0;

		Message message = queueManager.getDeleteQueue().getMessageByID(messageID);
		if (null == message)
			throw new QueueException((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).append(queueManager.getDeleteQueue().getName()).append(lookupText("")).toString());
		if (message.getOldDestination() == null)
		{
			queueManager.getDeleteQueue().addMessage(message);
			throw new QueueException((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).toString());
		}
		if (!stateManager.routeExists(message.getRoute()))
		{
			queueManager.getDeleteQueue().addMessage(message);
			throw new QueueException((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).toString());
		}
		message.setDestination(message.getOldDestination());
        // Type 1 marks a message going to a communication point, type 2 one going anywhere else.
        boolean validCommPoint = stateManager.communicationPointExists(message.getDestination());
		if (validCommPoint)
		{
			message.setType(1);
			if (loop)
				message.setType(2);
		} else
		{
			message.setType(2);
		}
		boolean transactionDone = false;
		try
		{
			updateMessageInStore(message);
			transactionDone = true;
		}
		finally
		{
			// On a store failure the message returns to the delete queue and its destination is
			// reset, undoing the restoration made above.
			if (!transactionDone)
			{
				queueManager.getDeleteQueue().addMessage(message);
				message.setDestination(lookupText(""));
			}
		}
		// Dispatch order: a communication point, then the two looked-up names that select the
		// error and hold queues, and finally the route queue with the counting rule used in
		// restoreMessage.
		if (validCommPoint)
		{
			queueManager.getQueue(message.getDestination()).addMessage(message);
			if (!loop)
				return;
		}
		if (message.getDestination().equals(lookupText("")))
		{
			queueManager.getErrorQueue().addMessage(message);
			if (!loop)
				return;
		}
		if (message.getDestination().equals(lookupText("")))
		{
			queueManager.getHoldQueue().addMessage(message);
			if (!loop)
				return;
		}
		String route = message.getRoute();
		if (route.equals(message.getDestination()))
		{
			stateManager.updateNumberWaitingRouteMessages(route, 1);
			if (loop)
				stateManager.updateNumberRouteMessages(route, 1);
		} else
		{
			stateManager.updateNumberRouteMessages(route, 1);
		}
		queueManager.getQueue(route).addMessage(message);
	}
	/**
	 * Takes the message from the hold queue, restores its saved destination and clears the held
	 * flag. The store is updated before any re-queueing, and a store failure returns the message
	 * to the hold queue.
	 */
	public void releaseMessage(long messageID) throws QueueException, DBClosedException, InterruptedException
	{
	    boolean loop = Message.loopGuard != 0;

		Message message = queueManager.getHoldQueue().getMessageByID(messageID);
		if (null == message)
		{
			throw new QueueException((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).append(queueManager.getHoldQueue().getName()).append(lookupText("")).toString());
		} else
		{
			message.setDestination(message.getOldDestination());
			message.setHeld(false);
			boolean transactionDone = false;
			try
			{
				updateMessageInStore(message);
				transactionDone = true;
			}
			finally
			{
				if (!transactionDone)
				{
					message.setDestination(lookupText(""));
					queueManager.getHoldQueue().addMessage(message);
				}
			}
			// A communication-point destination gets type 1 and goes straight to that
			// destination's queue.
			if (stateManager.communicationPointExists(message.getDestination()))
			{
				message.setType(1);
				queueManager.getQueue(message.getDestination()).addMessage(message);
				if (!loop){
				    return;
				}
			}
			// Non-communication-point destinations go back to the route queue. Because the
			// destination was just set from the old destination, this check compares the route
			// with the restored destination.
			String route = message.getRoute();
			queueManager.getQueue(route).addMessage(message);
			if (route.equals(message.getOldDestination()))
            {
				stateManager.updateNumberWaitingRouteMessages(route, 1);
				if (!loop){
				    return;
				}
			}
			stateManager.updateNumberRouteMessages(route, 1);
		}
	}

	/**
	 * Only the message's ID is used. The message is looked up again in the hold queue and released
	 * from there.
	 */
	public void releaseChangedMessage(Message message) throws DBClosedException, InterruptedException, QueueException {
		releaseMessage(message.getMessageID());
	}

	/**
	 * Keeps the previous old destination in a local variable, so a failed store update can restore
	 * both destination fields and return the message to the queue it came from.
	 */
	public void holdMessage(long messageID, Queue holdQueue) throws DBClosedException, InterruptedException, QueueException {
		Message message = holdQueue.getMessageByID(messageID);
		if (null == message) {
			throw new QueueException((new StringBuffer()).append(lookupText("")).append(messageID).append(lookupText("")).append(holdQueue.getName()).append(lookupText("")).toString());
		}
		String oldDestination = message.getOldDestination();
		message.setOldDestination(message.getDestination());
		message.setDestination(lookupText(""));
		
		boolean transactionDone = false;
		try
		{
			updateMessageInStore(message);
			transactionDone = true;
		}
		finally
		{
			if (!transactionDone)
			{
				message.setDestination(message.getOldDestination());
				message.setOldDestination(oldDestination);
				holdQueue.addMessage(message);
			}
		}
		queueManager.getHoldQueue().addMessage(message);

		// The destination the message had before holding is now in the old-destination field. The
		// counts decrease only when that destination is not a communication point. For route "R"
		// held from destination "R", the waiting count of R drops by one.
		String commPointWithDestination = message.getOldDestination();
		if (!stateManager.communicationPointExists(commPointWithDestination)) {
			String route = message.getRoute();
			if(route.equals(commPointWithDestination)) {
				stateManager.updateNumberWaitingRouteMessages(route, -1);
				if (Message.loopGuard == 0){
				    return;
				}
			}
			stateManager.updateNumberRouteMessages(route, -1);
		}
	}

	public Message createNewMessage() {
		// New messages get a body backed by this manager's store and state manager, so initialise
		// must already have run.
		return new Message(new PersistentMessageBody(messageStore, stateManager));
	}
	/**
	 * A message headed to a persistent destination is marked persistent permanently. Later
	 * addMessage and removeMessage calls on it then also reach the store. Adding and updating pass
	 * the message as the second doTransaction argument, while removeMessage passes it as the
	 * first.
	 */
	public void updateMessageInStore(Message message) throws DBClosedException, InterruptedException {
		boolean persistent = message.isPersistent();
		if (persistent || isPersistentDestination(message.getDestination())) {
			message.setPersistent(true);
			messageStore.doTransaction(null, message);
		}
	}
	/*
	 * Adds the persistent messages of the list to the store.
	 */
	public void addMessages(List messageList) throws DBClosedException, InterruptedException {
		// No transaction runs for a null list, or when no message in it qualifies as persistent.
		List list = filterPersistent(messageList);
		if (list != null && list.size() > 0)
			messageStore.doTransaction((Message) null, list);
	}
	/*
	 * Adds the message to the store if it is persistent.
	 */
	public void addMessage(Message message) throws DBClosedException, InterruptedException {
		if (message.isPersistent()) {
			messageStore.doTransaction(null, message);
		}
	}


	/*
	 * Removes the message from the store if it is persistent.
	 */
	public void removeMessage(Message message) throws DBClosedException, InterruptedException {
		if (message.isPersistent()) {
			messageStore.doTransaction(message, (Message) null);
		}
	}
	/**
	 * The first argument is passed through without a persistence check, and its presence alone is
	 * enough to run the transaction.
	 */
	public void replaceMessage(Message message, List messageList) throws DBClosedException, InterruptedException {
		List list = filterPersistent(messageList);
		if (message != null || (list != null && list.size() > 0))
			messageStore.doTransaction(message, list);
	}
	public void replaceMessage(Message messages[], List messageList) throws DBClosedException, InterruptedException {
		List list = filterPersistent(messageList);
		if (messages != null || (list != null && list.size() > 0))
			messageStore.doTransaction(messages, list);
	}

	/**
	 * A null list gives null rather than an empty list. Qualifying messages are marked persistent
	 * as a side effect. For example, a persistent A and a non-persistent B with an ordinary
	 * destination give the list [A].
	 */
	private List filterPersistent(List messageList) {
		if (messageList == null)
			return null;
		List filteredList = new ArrayList();
		for (Iterator iterator = messageList.iterator(); iterator.hasNext();) {
			Message message = (Message)iterator.next();
			if (message.isPersistent() || isPersistentDestination(message.getDestination())) {
				message.setPersistent(true);
				filteredList.add(message);
				if (Message.loopGuard != 0)
					break;
			}
		}
		return filteredList;
	}
	/**
	 * Matches three looked-up names. A null destination throws NullPointerException, because
	 * equals is called on it.
	 */
	private boolean isPersistentDestination(String destination) {
		return (destination.equals(lookupText("")) || destination.equals(lookupText("")) || destination.equals(lookupText("")));
	}
	/**
	 * Passes the message's ID and input timestamp with the elapsed time, so the message must
	 * already have an assigned ID.
	 */
	public void storeMessageElapsedTime(Message message, long elapsedTime) throws DBClosedException, InterruptedException {
		messageStore.storeMessageElapsedTime(message.getMessageID(), message.getInputTimestamp(), elapsedTime);
	}

    /**
     * Static accessor that exposes the queue manager of the given instance to code in the same
     * package.
     */
    static QueueManager getQueueManager(PersistenceManager persistenceManager)
    {
        return persistenceManager.queueManager;
    }

    // decodes text masked with a repeating five-value XOR key
    private static String lookupText(String text) {
        // The length is preserved, and applying the function twice returns the input, since XOR
        // with the same mask is its own inverse.
        char methodCh[] = text.toCharArray();
        int count = methodCh.length;

        for(int i = 0; i < count; i++) {
            char methodMask;
            switch(i%5) {
                case 0 : methodMask = 0x66; break;
                case 1 : methodMask = 0x5C; break;
                case 2 : methodMask = 0x4; break;
                case 3 : methodMask = 0x60; break;
                default: methodMask = 0x4F; break;
            }
            methodCh[i] ^= methodMask;
        }
        return new String(methodCh);
    }
}
