package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInResponseTimeoutListener;

import org.apache.log4j.Logger;

class DeregisteringTimeoutListener implements OutInResponseTimeoutListener
{

	DeregisteringTimeoutListener(OutInTrackingResponseTimeoutListenerRegistrar registrar, TrackingResponseTimeoutListener listener, long timeout)
	{
		this.registrar = registrar;
		this.listener = listener;
		this.timeout = timeout;
	}

	public void onTimeoutOccured() throws InterruptedException
	{
		try
		{
			registrar.deregisterTrackingResponseTimeoutListener(listener, timeout);
			listener.onTimeoutOccured();
		}
		catch(InterruptedException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			Logger logger = Logger.getLogger(getClass());
			logger.error(decryptString(""), ex);
		}
	}

	private final OutInTrackingResponseTimeoutListenerRegistrar registrar;
	private final TrackingResponseTimeoutListener listener;
	private final long timeout;

	// XORs each character with a five-character rotating key
	private static String decryptString(java.lang.String obfuscated)
	{ if (obfuscated.length() == 0) return obfuscated;
	char ca[] = obfuscated.toCharArray();
	int i = 0;
	do ca[i] ^= "\u007d\u005f\u000e\u0017\u0039".charAt(i % 5); while(++i < ca.length);
	return new String(ca);}
}
