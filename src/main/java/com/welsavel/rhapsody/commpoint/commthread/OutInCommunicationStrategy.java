/*
 * Sends queued messages over one connection and then waits for and routes each reply, one request
 * at a time. run loops until running() is false: it takes a message for this connection from the
 * queue, sends it, and then reads responses. Each response is persisted and acknowledged on the
 * connection, then sent to the error queue or to its routes. Registered response timeout listeners
 * are notified when no response is routed and when the loop ends on an exception. A throttle and
 * an optional resend delay then pace the next send, and any failure leaves the loop through the
 * sending or receiving failure handlers.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionClosedException;
import com.welsavel.rhapsody.commpoint.ConnectionFailedException;
import com.welsavel.rhapsody.commpoint.ConnectionHolder;
import com.welsavel.rhapsody.commpoint.ConnectionSendTimeoutListener;
import com.welsavel.rhapsody.commpoint.MessageProcessedFailedException;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerCreationException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerFactory;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.queue.QueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OutInCommunicationStrategy extends SendingCommunicationStrategy
{
	/**
	 * Guarded by its own monitor, so listeners can register or deregister while run is notifying
	 * them.
	 */
	private final List responseTimeoutListeners = new ArrayList();
	/**
	 * Read by isDisconnectable; set when each message is taken from the queue.
	 */
	private long lastActivityTime = System.currentTimeMillis();
	/**
	 * Stays true from taking a message until the next loop pass, including the wait for a
	 * response, so an idle disconnect cannot cut an exchange short.
	 */
	private boolean messageInProgress;
	private SendDelayTimer resendDelayTimer;

	private final OutInConnectionResponseSynchroniser responseSynchroniser;
	private final ConnectionHolder connectionHolder;

	public OutInCommunicationStrategy(CommunicationPointHandler handler, CommunicationPointConnection connection,
			OutInConnectionResponseSynchroniser responseSynchroniser, CommunicationLayerFactory communicationLayerFactory)
			throws CommunicationLayerCreationException
	{
		super(handler, connection, communicationLayerFactory);
		connectionID = connection.getID();
		this.responseSynchroniser = responseSynchroniser;

		// May be null; run then falls back to fetching queue messages by connection ID instead of
		// by condition.
		connectionHolder = handler.getConnectionHolder();
	}

	public String getTypeName()
	{
		return xorString("");
	}

	public void registerOutInResponseTimeoutListener(OutInResponseTimeoutListener listener)
	{
		if (listener == null)
		{
			return;
		}

		synchronized (responseTimeoutListeners)
		{
			// Duplicates are ignored, so a listener registered twice is notified once per event.
			if (responseTimeoutListeners.contains(listener))
			{
				return;
			}
			responseTimeoutListeners.add(listener);
		}
	}

	public void deregisterOutInResponseTimeoutListener(OutInResponseTimeoutListener listener)
	{
		if (listener == null)
		{
			return;
		}

		synchronized (responseTimeoutListeners)
		{
			responseTimeoutListeners.remove(listener);
		}
	}

	private void notifyResponseTimeout() throws InterruptedException
	{
		List listeners;
		synchronized (responseTimeoutListeners)
		{
			// Notifies a snapshot, so listeners may register or deregister from inside their
			// callback and the lock is not held while they run.
			listeners = new ArrayList(responseTimeoutListeners);
		}

		Iterator iter = listeners.iterator();
		while (iter.hasNext())
		{
			OutInResponseTimeoutListener listener = (OutInResponseTimeoutListener) iter.next();
			// An InterruptedException stops the loop, and later listeners are skipped.
			listener.onTimeoutOccured();
			if (stopAfterFirst)
			{
				break;
			}
		}
	}

	public void registerResendDelay(SendDelayTimer listener)
	{
		// Replaces any earlier timer without interrupting a delay it may be running.
		resendDelayTimer = listener;
	}

	public void deregisterResendDelay()
	{
		if (resendDelayTimer != null)
		{
			// Cuts short a delay in progress so run is not left blocked in applyResendDelay.
			resendDelayTimer.interruptDelay();
		}
		resendDelayTimer = null;
	}

	private void applyResendDelay()
	{

		if (resendDelayTimer != null)
		{
			resendDelayTimer.performDelay();
		}

	}

	public void run()
	{
		boolean stopEarly = stopAfterFirst;
		boolean firstCompleted = false;

		Map ignoredProperties = new HashMap();

		Message receivedMessage = getEmptyMessage();

		try
		{
			for (;;)
			{
				// Checked once per outgoing message, so a stop request takes effect only between
				// exchanges.
				if (!running())
				{
					return;
				}

				firstCompleted = false;
				messageInProgress = false;

				Message currentMessage = null;
				ConnectionMessageCondition condition = new ConnectionMessageCondition(this);
				if (connectionHolder != null)
				{
					currentMessage = getQueue().getMessage(condition);
				}
				else
				{
					currentMessage = getQueue().getMessage(connectionID);
				}

				if (currentMessage == null)
				{
					// An empty poll lets a connection that tracks send timeouts end the loop;
					// ConnectionClosedException skips the failure handlers below.
					if (connection instanceof ConnectionSendTimeoutListener)
					{
						ConnectionSendTimeoutListener timeoutListener = (ConnectionSendTimeoutListener) connection;
						if (timeoutListener.sendTimeoutOccured())
						{
							throw new ConnectionClosedException();
						}
					}

					continue;
				}

				ignoredProperties.clear();
				for (Iterator propertyNames = currentMessage.getPropertyNames(); propertyNames.hasNext();)
				{
					String propName = (String) propertyNames.next();

					// With stopEarly off this skips names in IGNORE_PROPS and copies every other
					// property; with it on, only the first property is copied.
					if (!(stopEarly || !SMEConstants.IGNORE_PROPS.contains(propName)))
					{
						continue;
					}

					ignoredProperties.put(propName, currentMessage.getProperty(propName));

					if (stopEarly)
					{
						break;
					}
				}

				// Saved before the node is overwritten so replies can be stamped with the sender's
				// node.
				String lastOutputID = currentMessage.getConnectionNode();

				lastActivityTime = System.currentTimeMillis();
				messageInProgress = true;

				currentMessage.setConnectionNode(connectionID);
				try
				{
					if (connection.getState() == 1)
					{
						connection.reconnect();
					}

					connection.initSend();
					try
					{
						sendMessage(currentMessage);
					}
					finally
					{
						// Runs even if sendMessage throws, so the message's read is always
						// finished before it is requeued or error-queued.
						currentMessage.finishRead();
					}
					connection.finishSend();

					boolean messageHasTag = currentMessage.getMessageTag(firstTagClass == null
							? (firstTagClass = classForName(xorString("")))
							: firstTagClass) != null;
					currentMessage.reset();

					handler.communicationSucceeded();

					// A message carrying the first tag expects no reply: unless stopEarly, the
					// loop goes straight to the next queued message.
					if (messageHasTag)
					{
						notifyResponseTimeout();
						getThrottle().throttle();
						if (!stopEarly)
						{
							continue;
						}
					}
				}
				catch (SendMessageFailedException ex)
				{
					sendMessageToErrorQueue(currentMessage, ex);
					continue;
				}
				catch (Throwable th)
				{
					// nieudane wyslanie wiadomosci - zwraca ja do kolejki
					getQueue().addMessage(currentMessage);
					throw th;
				}

				// From here a failure is treated as a receiving failure instead of a sending one.
				firstCompleted = true;

				for (;;)
				{
					long messageID = -1;

					received:
					{
						if (receiveMessage(receivedMessage))
						{
							Message message = receivedMessage;
							// A fresh buffer is taken so the next receive cannot overwrite a
							// message still being routed.
							receivedMessage = getEmptyMessage();

							boolean firstCompletedRsp = message.getMessageTag(firstTagClass == null
									? (firstTagClass = classForName(xorString("")))
									: firstTagClass) != null;
							boolean errorReceived = message.getMessageTag(secondTagClass == null
									? (secondTagClass = classForName(xorString("")))
									: secondTagClass) != null;

							message.setConnectionNode(lastOutputID);

							messageID = message.getMessageID();

							for (Iterator iter = ignoredProperties.entrySet().iterator(); iter.hasNext();)
							{
								Map.Entry ignoredProperty = (Map.Entry) iter.next();
								String propName = (String) ignoredProperty.getKey();
								String propertyValue = (String) ignoredProperty.getValue();

								// Saved properties fill only gaps; values already set on the
								// response win.
								if (message.getProperty(propName) != null)
								{
									continue;
								}
								message.setProperty(propName, propertyValue);

								if (stopEarly)
								{
									break;
								}
							}

							List messages = getMessagesForRoutes(message);
							try
							{
								persistMessages(messages);
							}
							catch (Throwable th)
							{
								// Tells the connection the response was not taken, then lets the
								// outer handlers deal with the error.
								connection.messageProcessed(false);
								throw th;
							}

							try
							{
								connection.messageProcessed(true);
							}
							catch (MessageProcessedFailedException ex)
							{
								// Acknowledgement failed, so the persisted copies are undone; the
								// timeout notification is skipped and the exchange continues with
								// the synchroniser check below.
								unpersistMessages(messages);
								break received;
							}
							catch (Throwable th)
							{
								unpersistMessages(messages);
								throw th;
							}

							handler.incRecCount();

							// A response with the first tag is persisted and counted but never
							// routed.
							if (firstCompletedRsp)
							{
								break received;
							}

							if (errorReceived)
							{
								rerouteToErrorQueue(message);

								if (!stopEarly)
								{
									break received;
								}
							}

							sendMessagesToRoutes(messages);

							if (!stopEarly)
							{
								break received;
							}
						}

						// Reached when nothing was received, or, with stopEarly, after routing
						// fell through.
						notifyResponseTimeout();
					}

					// While the synchroniser reports an unsynchronised response, the loop keeps
					// reading instead of sending the next message.
					if (messageID > -1
							&& responseSynchroniser.unsynchResponseReceived(messageID))
					{
						continue;
					}

					getThrottle().throttle();
					applyResendDelay();

					if (stopEarly)
					{
						return;
					}
					break;
				}
			}
		}
		catch (ConnectionFailedException th)
		{
			try
			{
				notifyResponseTimeout();
			}
			catch (InterruptedException interrupted)
			{
				// Logs and returns, but the finally block still runs the failure handlers.
				if (firstCompleted)
				{
					handler.logError(xorString(""), interrupted);
					if (!stopEarly)
					{
						return;
					}
				}
				handler.logError(xorString(""), interrupted);
				return;
			}
			finally
			{
				// A send already succeeded, so the failure is reported against the receiving side,
				// and also against the sending side when stopEarly is set.
				if (firstCompleted)
				{
					handleReceivingConnectionFailure(th);
					if (stopEarly)
					{
						handleSendingConnectionFailure(th);
					}
				}
				else
				{
					handleSendingConnectionFailure(th);
				}
			}
		}
		catch (ConnectionClosedException th)
		{
			try
			{
				notifyResponseTimeout();
			}
			catch (InterruptedException interrupted)
			{
				if (firstCompleted)
				{
					handler.logError(xorString(""), interrupted);
					if (!stopEarly)
					{
						return;
					}
				}
				handler.logError(xorString(""), interrupted);
				return;
			}
		}
		catch (Throwable th)
		{
			try
			{
				notifyResponseTimeout();
			}
			catch (InterruptedException interrupted)
			{
				if (firstCompleted)
				{
					handler.logError(xorString(""), interrupted);
					if (!stopEarly)
					{
						return;
					}
				}
				handler.logError(xorString(""), interrupted);
				return;
			}
			finally
			{
				if (firstCompleted)
				{
					handleReceivingFatalError(th);
					if (stopEarly)
					{
						handleSendingFatalError(th);
					}
				}
				else
				{
					handleSendingFatalError(th);
				}
			}
		}
	}

	private void rerouteToErrorQueue(Message message)
	{
		QueueManager.getInstance().getErrorQueue().addMessage(message);
		message.auditMessageReRouted(handler.getID(), message.getRoute(), xorString(""), true);
	}

	protected boolean isDisconnectable()
	{
		// Example: lastActivityTime 1000, idle timeout 500, now 1600 gives 1500 < 1600, so the
		// connection may be dropped if no message is in progress.
		return !messageInProgress && lastActivityTime + getIdleTimeout() < System.currentTimeMillis();
	}

	public OutInConnectionResponseSynchroniser getResponseSynchroniser()
	{
		return responseSynchroniser;
	}

	static Class classForName(String fieldname)
	{
		try
		{
			return Class.forName(fieldname);
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked lookup failure into an unchecked error, keeping the cause, so
			// callers inside expressions need no try block.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * Method getConnectionHolder ...
	 *
	 * @param strategy of type OutInCommunicationStrategy
	 * @return ConnectionHolder
	 */
	static ConnectionHolder getConnectionHolder(OutInCommunicationStrategy strategy)
	{
		// Lets code in the same package reach a strategy's holder, which may be null.
		return strategy.connectionHolder;
	}

	// Decodes string constants with a repeating five-value XOR key.
	private static String xorString(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0, len = c.length; i < len; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 46;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 124;
					break;
			}
			c[i] ^= key;
		}
		return new String(c);
	}

	static Class unusedClass;
	/**
	 * Filled lazily by run on first use and shared by every instance.
	 */
	static Class firstTagClass;
	static Class secondTagClass;

	/**
	 * Public and shared by all instances; run copies it once at start, while notifyResponseTimeout
	 * reads it on every call.
	 */
	public static boolean stopAfterFirst;
}
