package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The Message Tracking Manager Singleton class.
 */
public class OldMessageTrackingManager
				implements MessageTrackingConstants
{
	private Map /*<String, Map>*/ trackedRoutes;
	private MessageTrackingDB messageTrackingDB;
	private AutoResender autoResender;
	private boolean initialized;
	private static OldMessageTrackingManager instance = new OldMessageTrackingManager();

	private OldMessageTrackingManager()
	{
		trackedRoutes = new HashMap();
		messageTrackingDB = new MessageTrackingDB();
	}

	public static OldMessageTrackingManager getInstance()
	{
		return instance;
	}

	public boolean initialize()
	{
		if (!initialized)
		{
			synchronized (this)
			{
				if (!initialized)
				{
					initialized = messageTrackingDB.initialise();
				}
			}
		}

		return initialized;
	}

	/**
	 * Adds the specified route to the set of Message Tracking "enabled" routes.
	 *
	 * @param routeName     The name of the route to add to the set of "enabled" message tracking routes
	 * @param exitProps 	The Map of properties associated with this route.
	 */
	public synchronized void addTrackedRoute(String routeName, Map exitProps)
	{
		if (routeName == null || exitProps == null)
		{
			throw new NullPointerException(
				decode("") +
				(routeName == null ? decode("") : decode("")));
		}

		// Re-adding an already-added route is an error
		if (trackedRoutes.containsKey(routeName))
		{
			throw new IllegalStateException(new StringBuffer(decode("")).append(routeName).toString());
		}

		trackedRoutes.put(routeName, exitProps);

		if (autoResender != null)
		{
			autoResender.addResendRoute(routeName);
		}
	}

	/**
	 * Removes the specifed objects' route from the set of routes checked for EXIT-MessageTracking.
	 * If no such route exists, no exception will be thrown.
	 *
	 * @param routeName The route name to remove from the "enabled" routes for EXIT-MessageTracking
	 */
	public synchronized void removeTrackedRoute(String routeName)
	{
		if (routeName != null)
		{
			trackedRoutes.remove(routeName);

			if (autoResender != null)
			{
				autoResender.removeResendRoute(routeName);
			}
		}
	}

	public Object getTrackingProperty(String routeName, String property)
	{
		return getTrackingProperty(routeName, property, null);
	}

	public Object getTrackingProperty(String routeName, String property, Object defaultIfNull)
	{
		Object result = null;
		Map exitProps = (Map)trackedRoutes.get(routeName);

		if (exitProps != null)
		{
			result = exitProps.get(property);
		}

		if (result == null)
		{
			result = defaultIfNull;  // also possibly null
		}

		return result;
	}

	public MessageTrackingDB getMessageTrackingDB()
	{
		return this.messageTrackingDB;
	}

	public synchronized void startAutoResender()
	{
		if (autoResender != null)
		{
			return;
		}

		autoResender = new AutoResender(messageTrackingDB);

		autoResender.setLog(LogManager.getSystemLog());
		autoResender.addResendRoutes(trackedRoutes.keySet());
		autoResender.start();
	}

	public synchronized void stopAutoResender()
	{
		if (autoResender == null)
		{
			return;
		}

		autoResender.stop();
		autoResender = null;
	}

	/**
	 * Performs EXIT-point message tracking tasks upon send a message.  If the message is not
	 * EXIT-tracked, this method immediately returns (a no-op), otherwise it registers the send event
	 * in the message tracking DB.
	 *
	 * @param message           The message to possibly process
	 */
	public void doExitTracking(Message message)
				throws DBClosedException, InterruptedException
	{
		// Bail if this isn't a message has tracking
		String trackingID = message.getProperty(decode(""));
		if (trackingID == null)
		{
			return;
		}

		long messageID = message.getMessageID();
		int eventNumber = Integer.parseInt(message.getProperty(decode("")));

		messageTrackingDB.registerEventInDB(trackingID, eventNumber, Long.toString(messageID), "");

		Integer timeoutInSecs = (Integer)getTrackingProperty(message.getRoute(), decode(""), new Integer(-1));
		long timeoutInMillis = timeoutInSecs.intValue() * 1000;
		if (timeoutInSecs.intValue() != -1)
		{
			synchronized (this)
			{
				if (autoResender != null)
				{
					autoResender.addResponseMessageTimeout(timeoutInMillis);
				}
			}
		}
	}

	public void doResendTracking(Message message)
				throws DBClosedException, InterruptedException
	{
		// Bail if this isn't a message has tracking
		String trackingID = message.getProperty(decode(""));
		if (trackingID == null)
		{
			return;
		}

		// set the 'tracking event' to AUTO or MANUAL (depending on PREResend event)
		String preResendEvent = message.getProperty(decode(""));

		if (PRE_AUTO_RESEND_EVENT.equalsIgnoreCase(preResendEvent))
		{
			message.setProperty(decode(""), AUTO_RESEND_EVENT);
			if (MessageTrackingException.ignoreTracking)
			{
				message.setProperty(decode(""), MANUAL_RESEND_EVENT);
			}
		}
		else  // assume manual resend
		{
			message.setProperty(decode(""), MANUAL_RESEND_EVENT);
		}

		// NULL out the 'last sent message ID' for the tracking id
		messageTrackingDB.clearLastSentSMEID(trackingID);
	}

	/**
	 * Decodes a string constant stored in XOR-encoded form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 31;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars);
	}
}
