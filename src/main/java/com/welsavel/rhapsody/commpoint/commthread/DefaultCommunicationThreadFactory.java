/*
 * Chooses and builds the communication thread for a handler from its kind value. Kind 0 pairs a
 * sending strategy with a receiving thread. Kind 4 returns a RetryingOutputStrategy when there is
 * no tracking scheme and either of two configuration settings is filled in, and otherwise wraps an
 * out-in strategy. Every other kind wraps the result of createStrategy in a StrategyThread, and
 * createStrategy maps kinds 1 to 4 to their strategy classes.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerCreationException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerFactory;
import com.welsavel.rhapsody.util.Configuration;

public class DefaultCommunicationThreadFactory implements CommunicationThreadFactory
{
	public CommunicationThread getCommunicationThread(CommunicationPointHandler commptHandle, CommunicationPointConnection associatedConnection, CommunicationLayerFactory commLayerFactory) throws CommunicationLayerCreationException
	{
		int kind = commptHandle.getKind();
		switch(kind)
		{
		// Invidual cases take advantage of the mostly uniform structure of the
		// different communication schemes, but specialised cases take account
		// of the exceptional ones.
		case 0:
			{
				SendingCommunicationStrategy send = new SendingCommunicationStrategy(commptHandle,associatedConnection,commLayerFactory);
				ReceivingCommunicationThread receive = new ReceivingCommunicationThread(commptHandle,associatedConnection,commLayerFactory);
				return new PairedCommunicationThread(send,receive,commptHandle);
			}
		case 4:
			// The tracking-scheme check comes first, so when a tracking scheme is set the retry
			// settings are never read.
			if(null != commptHandle.getTrackingScheme())
			{
				// If a tracking scheme, we observe action as normal
				CommunicationStrategy strat = createStrategy(kind,commptHandle, associatedConnection, commLayerFactory);
				return new StrategyThread(strat,commptHandle);
			}
			// Use the retrying thread when either of two configuration settings is present
			Configuration config = commptHandle.getConfiguration();
			String firstSetting = config.get(decode(""));
			String secondSetting = config.get(decode(""));
			// The first setting counts when it is non-null and not empty; the second counts when
			// it is non-null and not equal to a decoded comparison string.
			boolean suitableAsRetrying = (firstSetting!=null && !firstSetting.equals(""))
				|| (secondSetting!=null && !secondSetting.equals(decode("")));
			
			if(suitableAsRetrying)
			{
				// Returned as the thread itself, without a StrategyThread wrapper, and built
				// without the layer factory.
				return new RetryingOutputStrategy(commptHandle, associatedConnection);
			}
			else
			{
				// Use normal out-in handling
				CommunicationStrategy strat = createStrategy(kind,commptHandle, associatedConnection, commLayerFactory);
				return new StrategyThread(strat,commptHandle);
			}
		default:
			{
				// General case
				CommunicationStrategy strat = createStrategy(kind,commptHandle, associatedConnection, commLayerFactory);
				return new StrategyThread(strat,commptHandle);
			}
		}
	}

	/**
	 * Returns null for a kind outside 1 to 4; kind 0 is handled by the caller and never reaches
	 * here.
	 */
	private CommunicationStrategy createStrategy(int kind, CommunicationPointHandler commptHandle, CommunicationPointConnection associatedConnection, CommunicationLayerFactory commLayerFactory) throws CommunicationLayerCreationException
	{
		CommunicationStrategy strat = null;

		switch (kind)
		{
			case 1:
				strat = new ReceivingCommunicationThread(commptHandle, associatedConnection, commLayerFactory);
				break;
			case 2:
				strat = new SendingCommunicationStrategy(commptHandle, associatedConnection, commLayerFactory);
				break;
			case 3:
				strat = new ReceivingCommunicationStrategy(commptHandle, associatedConnection, commLayerFactory);
				break;
			case 4:
				// Each out-in strategy gets its own synchroniser, built with this factory.
				DefaultConnectionResponseSynchroniser sync = new DefaultConnectionResponseSynchroniser(this);
				strat = new OutInCommunicationStrategy(commptHandle, associatedConnection, sync, commLayerFactory);
				break;
			default:
		}
		return strat;
	}
	
	// Each character is XORed with a rotating five-value key
	private static String decode(String s)
	{
		// Empty input is returned untouched because the do-while would otherwise index an empty
		// array.
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int i = 0;
		do
		{
			int key;
			// For example, the character at index 6 uses 6 % 5 = 1, so it is XORed with 72.
			switch(i % 5)
			{
			case 0:
				key = 98;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 123;
				break;
			case 3:
				key = 24;
				break;
			default:
				key = 97;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while(i < chars.length);
		return new String(chars);
	}
}
