/*
 * Keeps one process-wide registry that maps environment names to tracking environments built
 * around a TrackingPersistence. Callers add an environment under a unique name and look it up by
 * that name. They then attach or detach response-timeout and resend-delay registrars by name, so
 * the environment must be added before any registrar is attached. Removing an environment
 * invalidates it. All access to the name map synchronizes on the map itself.
 */
package com.welsavel.rhapsody.messagetracking;

import java.util.HashMap;
import java.util.Map;

public class TrackingEnvironmentManager  
{
	/**
	 * Raw map from environment name to TrackingEnvironmentImpl. The remove and registrar methods
	 * cast its values to that type, which holds because addTrackingEnvironment is the only method
	 * that puts into the map.
	 */
	private final Map environments;
	
	
	//Shared instance is obtained through getInstance().
	TrackingEnvironmentManager()
	{
		environments = new HashMap();
	}

	/**
	 * Java allows this block to assign the static final field declared below it, because the block
	 * only writes the field and never reads it. It runs once, when the class is initialised.
	 */
	static
	{
		instance = new TrackingEnvironmentManager();
	}	
	
	private static final TrackingEnvironmentManager instance;
	
	public static TrackingEnvironmentManager getInstance()
	{
		return instance;
	}
	
	public TrackingEnvironment getTrackingEnvironment(final String environmentName) 
	{
		// Null names are rejected here because a HashMap would otherwise accept a null key.
		if (environmentName == null)
		{
			throw new NullPointerException(
					decryptString(""));
		}

		synchronized (environments)
		{
			return (TrackingEnvironment)environments.get(environmentName);
		}
	}
	
	public TrackingEnvironment addTrackingEnvironment(final String environmentName, final TrackingPersistence trackingPersistence) 
	{
		if (environmentName == null)
		{
			throw new NullPointerException(
					decryptString(""));
		}

		synchronized (environments)
		{
			// A name can be registered only once. A second add under the same name throws instead
			// of replacing the entry, so the first environment stays reachable.
			if (environments.get(environmentName) != null)
			{
				throw new IllegalArgumentException(
						decryptString("") + environmentName +
						decryptString(""));
			}
			
			final TrackingEnvironment trackingEnvironment =
				new TrackingEnvironmentImpl(trackingPersistence);
			
			environments.put(environmentName, trackingEnvironment);
						
			return trackingEnvironment;
		}
	}
	
	public void removeTrackingEnvironment(final String environmentName)
	{
		if (environmentName == null)
		{
			throw new NullPointerException(
					decryptString(""));
		}

		synchronized (environments)
		{
			final TrackingEnvironmentImpl trackingEnvironmentImpl =
				(TrackingEnvironmentImpl)environments.remove(environmentName);
			
			// Removing an unknown name does nothing; an environment that is found is invalidated
			// while the lock is still held.
			if (trackingEnvironmentImpl != null)
			{
				trackingEnvironmentImpl.invalidate();
			}
		}
	}
	
	
	public void addTrackingResponseTimeoutListenerRegistrar( 
		String environmentName,
		TrackingResponseTimeoutListenerRegistrar timeoutRegistrar )
	{
		// The lookup goes through getTrackingEnvironment, which throws NullPointerException for a
		// null name. An unknown name throws IllegalArgumentException here. The registrar call
		// itself runs after the map lock has been released.
		TrackingEnvironmentImpl trackingEnvironment = 
			(TrackingEnvironmentImpl)getTrackingEnvironment( environmentName );
		if ( trackingEnvironment == null )
		{
			throw new IllegalArgumentException(
					decryptString("") + environmentName +
					decryptString(""));
		}
		
		trackingEnvironment.addTimeoutRegistrar( timeoutRegistrar );
	}
	
	public void removeTrackingResponseTimeoutListenerRegistrar( 
		String environmentName,
		TrackingResponseTimeoutListenerRegistrar timeoutRegistrar )
	{
		TrackingEnvironmentImpl trackingEnvironment = 
			(TrackingEnvironmentImpl)getTrackingEnvironment( environmentName );
		if ( trackingEnvironment == null )
		{
			throw new IllegalArgumentException(
					decryptString("") + environmentName +
					decryptString(""));
		}
		
		trackingEnvironment.removeTimeoutRegistrar( timeoutRegistrar );
	}
	
	/**
	 * Uses the same lookup-and-throw pattern as the response-timeout methods, but for resend-delay
	 * registrars.
	 */
	public void 
	addTrackingResendDelayTimeoutListenerRegistrar( 
		String environmentName,
		TrackingResendDelayTimeoutListenerRegistrar resendDelayTimeoutRegistrar )
	{
		TrackingEnvironmentImpl trackingEnvironment = 
			(TrackingEnvironmentImpl)getTrackingEnvironment( environmentName );
		if ( trackingEnvironment == null )
		{
			throw new IllegalArgumentException(
					decryptString("") + environmentName +
					decryptString(""));
		}
		
		trackingEnvironment.addResendDelayRegistrar( resendDelayTimeoutRegistrar );
	}
	
	public void removeTrackingResendDelayTimeoutListenerRegistrar( 
		String environmentName,
		TrackingResendDelayTimeoutListenerRegistrar resendDelayTimeoutRegistrar )
	{
		TrackingEnvironmentImpl trackingEnvironment = 
			(TrackingEnvironmentImpl)getTrackingEnvironment( environmentName );
		if ( trackingEnvironment == null )
		{
			throw new IllegalArgumentException(
					decryptString("") + environmentName +
					decryptString(""));
		}
		
		trackingEnvironment.removeResendDelayRegistrar( resendDelayTimeoutRegistrar );
	}

	//	Method to decrypt the strings in this class.
	private static String decryptString(
			String sourceString)
	{
		// An empty input is returned unchanged. Otherwise each character is XORed with one of five
		// fixed values, chosen by its index modulo 5, so index 5 reuses the value of index 0.
		if (sourceString.length() == 0) return sourceString;
		char[] charArray = sourceString.toCharArray();
		
		final int KEY_1 = 18;
		final int KEY_2 = 77;
		final int KEY_3 = 35;
		final int KEY_4 = 126;
		final int KEY_5 = 103;
		
		int charArrayLength = charArray.length; 
		int arrayIndex = 0;
		
		// For two or more characters the flag starts true, so the first pass only checks bounds
		// and clears it. For one character it starts false, and index 0 is transformed at once.
		// Each later pass transforms one character and sets the flag, and the next pass returns
		// once arrayIndex reaches the length. For example, length 3 transforms indexes 0, 1 and 2
		// and then returns.
		boolean earlyExitFromLoop = (charArrayLength <= 1) ? false : true;
		while (true)
		{
			if (earlyExitFromLoop == true)
			{				
				if (arrayIndex >= charArrayLength)
				{
					return new String(charArray);
				}
				else
				{
					earlyExitFromLoop = false;
					continue;
				}
			}
			charArray[arrayIndex] = (char) (charArray[arrayIndex] 
					^ (char)(arrayIndex % 5 == 0 ? KEY_1 : (arrayIndex % 5 == 1 ? KEY_2 : (arrayIndex % 5 == 2 ? KEY_3 : (arrayIndex % 5 == 3 ? KEY_4 : KEY_5)))));
			arrayIndex++;
			if (charArrayLength != 0)
			{
				earlyExitFromLoop = true;
			}
		}
	}
}
