/*
 * Restarts one communication point on its own thread. It stops the point through the shared
 * StateManager, reapplies the handler's stored configuration scheme, then starts the point again.
 * A stop error is only logged, so reconfiguration still runs, and the start happens only when both
 * earlier steps succeeded. A failed reconfiguration fires a configuration-failed administration
 * event, and a failed start fires a fatal shutdown event.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.event.events.CommPointFatalShutDownEvent;
import com.welsavel.rhapsody.event.events.ConfigureCommunicationPointFailedEvent;

class CommunicationPointRestarter extends Thread
{
	private final CommunicationPointHandler handler;
	private final AdministrationSession session;
	
	CommunicationPointRestarter(CommunicationPointHandler handler, AdministrationSession session)
	{
		this.handler = handler;
		this.session = session;
	}
	
	public void run()
	{
		StateManager man = StateManager.getInstance();
		String id = handler.getID();
		String name = man.getCommPointUserName(id);
		// A null result means the stop succeeded; any other value is the error text.
		String stopErrorMessage = man.stopCommunicationPoint(id,session);
		boolean outcome1 = stopErrorMessage==null;
		if(!outcome1)
		{
			// Logging does not end the run, so the scheme is still reapplied after a failed stop.
			handler.logError(decode("")+name+decode("")+stopErrorMessage);
		}
		// Stays true unless the reconfiguration throws.
		boolean outcome2 = true;
		try
		{
			CommunicationPointHandler.reconfigureSchemeOf(handler,handler.config);
		}
		catch(CommunicationPointConfigurationException e)
		{
			outcome2 = false;
			handler.logError(decode("")+name+decode(""),e);
			handler.eventMan.fireAdministrationEvent(
					new ConfigureCommunicationPointFailedEvent(this,session.getID(),id,handler.config,
							decode("")+e.getMessage()));
		}
		
		if(outcome1 && outcome2)
		{
			// Restart only once both the stop and the reconfiguration have succeeded
			String startErrorMessage = man.startCommunicationPoint(handler.getID(),session);
			boolean outcome3 = startErrorMessage==null;
			if(!outcome3)
			{
				handler.logError(decode("")+name+decode("")+startErrorMessage);
				// Raise that we need to kill the system
				handler.eventMan.fireAdministrationEvent(new CommPointFatalShutDownEvent(this,id,name,
						decode("")+startErrorMessage));
			}
			// Else we're fine - commpoint restarted successfully
		}	
		
	}
	
	// Each character is XORed with a rotating five-value key
	private static String decode(String s)
	{
		// The do-while body indexes chars before testing the bound, so empty input must return
		// here.
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int i = 0;
		do
		{
			int key;
			// The key cycles by index: for example, index 7 gives 7 % 5 = 2, so that character is
			// XORed with 68.
			switch(i % 5)
			{
			case 0:
				key = 98;
				break;
			case 1:
				key = 111;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 113;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while(i < chars.length);
		return new String(chars);
	}
}
