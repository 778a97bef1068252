package com.welsavel.rhapsody.messagetracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * implements the means by which a tracking plugin can obtain an environment in
 * which to interact.
 * <p>
 * Once invalidated - the environment information is no longer accessible.
 * </p>
 */
class TrackingEnvironmentImpl implements TrackingEnvironment
{
	private final TrackingPersistence persistence;
	private volatile boolean valid = true;
	private final List timeoutRegistrars = new ArrayList();
	private final List resendDelayRegistrars = new ArrayList();
	private final static List emptyList = Collections.unmodifiableList(new ArrayList());
	
	/**
	 * creates a new tracking environment.
	 * @param persistence the persistence manager.
	 */
	TrackingEnvironmentImpl(TrackingPersistence persistence)
	{
		this.persistence = persistence;
	}
	
	/**
	 * invalidates this tracking environment - once invalid - there will no longer
	 * be access to the interesting aspects of this tracking environment.
	 */
	void invalidate()
	{
		this.valid = false;
	}
	
	/**
	 * returns true if this tracking environment is valid.
	 * @return true if this tracking environment is valid.
	 */
	public boolean isValid()
	{
		return valid;
	}
	
	/**
	 * returns the tracking persistence mechanism.
	 * @return the tracking persistence mechanism.
	 * @throws IllegalStateException if accessed from an invalid environment.
	 */
	public TrackingPersistence getTrackingPersistence()
	{
		checkValid();
		return persistence;
	}
	
	/**
	 * adds a timeout registrar.
	 * @param trackingResponseTimeoutListenerRegistrar the timeout registrar to be added.
	 */
	void addTimeoutRegistrar(TrackingResponseTimeoutListenerRegistrar
			trackingResponseTimeoutListenerRegistrar)
	{
		if (trackingResponseTimeoutListenerRegistrar == null)
		{
			return;
		}
		synchronized (timeoutRegistrars)
		{
			timeoutRegistrars.add(trackingResponseTimeoutListenerRegistrar);
		}
	}
	
	/**
	 * removes a timeout registrar.
	 * @param trackingResponseTimeoutListenerRegistrar the timeout registrar to be removed.
	 */
	void removeTimeoutRegistrar(TrackingResponseTimeoutListenerRegistrar
			trackingResponseTimeoutListenerRegistrar)
	{
		if (trackingResponseTimeoutListenerRegistrar == null)
		{
			return;
		}
		synchronized (timeoutRegistrars)
		{
			timeoutRegistrars.remove(trackingResponseTimeoutListenerRegistrar);
		}
	}
	
	/**
	 * deregisters all the tracking response timeout listeners for the tracking ids.
	 * @param trackingIds the collection of tracking ids.
	 */
	public void deregisterTrackingResponseTimeoutListeners(List trackingIds)
	{
		checkValid();
		for (Iterator iter = trackingIds.iterator(); iter.hasNext();)
		{
			long trackingId = ((Long) iter.next()).longValue();
			for (Iterator iter1 = timeoutRegistrars.iterator(); iter1.hasNext();)
			{
				TrackingResponseTimeoutListenerRegistrar	registrar
					= (TrackingResponseTimeoutListenerRegistrar) iter1.next();
				if (!registrar.isRegistrarForTrackingId(trackingId))
				{
					continue;
				}
				registrar.deregisterAllTrackingResponseTimeoutListeners(trackingId);
				break;	// only the first matching registrar is used
			}
		}
	}
		
	/**
	 * adds a resend delay registrar.
	 * @param trackingResendDelayTimeoutListenerRegistrar the resend delay timeout registrar to be added.
	 */
	void addResendDelayRegistrar(TrackingResendDelayTimeoutListenerRegistrar
			trackingResendDelayTimeoutListenerRegistrar)
	{
		if (trackingResendDelayTimeoutListenerRegistrar == null)
		{
			return;
		}
		synchronized (resendDelayRegistrars)
		{
			resendDelayRegistrars.add(trackingResendDelayTimeoutListenerRegistrar);
		}
	}
	
	/**
	 * removes a resend delay registrar.
	 * @param trackingResendDelayTimeoutListenerRegistrar the resend delay registrar to be removed.
	 */
	void removeResendDelayRegistrar(TrackingResendDelayTimeoutListenerRegistrar
			trackingResendDelayTimeoutListenerRegistrar)
	{
		if (trackingResendDelayTimeoutListenerRegistrar == null)
		{
			return;
		}
		synchronized (resendDelayRegistrars)
		{
			resendDelayRegistrars.remove(trackingResendDelayTimeoutListenerRegistrar);
		}
	}
	
	/**
	 * deregisters all the resend delay timeout listeners for the tracking ids.
	 * @param trackingIds the collection of tracking ids.
	 */
	public void deregisterTrackingResendDelayTimeoutListeners(List trackingIds)
	{
		checkValid();
		for (Iterator iter = trackingIds.iterator(); iter.hasNext();)
		{
			long trackingId = ((Long) iter.next()).longValue();
			for (Iterator iter1 = resendDelayRegistrars.iterator(); iter1.hasNext();)
			{
				TrackingResendDelayTimeoutListenerRegistrar	registrar
					= (TrackingResendDelayTimeoutListenerRegistrar) iter1.next();
				if (!registrar.isRegistrarForTrackingId(trackingId))
				{
					continue;
				}
				registrar.deregisterTrackingResendDelayTimeoutListener(trackingId);
				break;	// only the first matching registrar is used
			}
		}
	}
		
	/**
	 * checks that this environment is still valid.
	 * @throws IllegalStateException if the environment has been invalidated.
	 */
	private void checkValid()
	{
		if (!isValid())
		{
			throw new IllegalStateException(decryptString(""));// $NON-NLS-1$
		}
	}

	// xors each character with a key chosen by its position
	private static String decryptString(String str)
	{
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int i = 0;
		do
		{
			c[i] = (char) (c[i] ^ ((i % 5 == 3) ? '\u0013' : (i % 5 == 1) ? 'f' : (i % 5 == 2) ? '\n' : (i % 5 == 4) ? 'Q' : '\u0013'));
			i++;
		}
		while (i < c.length);
		return new String(c);
	}
}
