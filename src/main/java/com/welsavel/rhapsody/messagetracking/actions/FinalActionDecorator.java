/*
 * Wraps another tracking action so that, after it completes, the tracking record moves to a given
 * final state and a completion audit event is registered with a result code. If the wrapped action
 * throws, the state is left unchanged and no audit event is registered.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.audit.CompletedAuditEvent;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;

public class FinalActionDecorator implements TrackingAction
{

	public FinalActionDecorator(TrackingAction action, TrackingState state)
	{
		this.action = action;
		this.state = state;
	}

	public void perform(TrackingActionContext context) throws TrackingActionFailedException, InterruptedException
	{
		action.perform(context);
		try
		{
			// The state is persisted before the audit event, so a persistence failure here stops
			// the audit from being registered; it is rethrown as TrackingActionFailedException.
			context.getTrackingStateUpdater().updateState(state);
			long trackingID = state.getTrackingId();
			int result;
			if(state instanceof SuccessState)
			{
				result = 0;
				if(TrackingActionFailedException.enabled)
					result = -1;
			}
			else
				result = -1;
			context.getTrackingAuditEventRegistrar().registerAuditEvent(new CompletedAuditEvent(trackingID, result));
		}
		catch(TrackingPersistenceException ex)
		{
			throw new TrackingActionFailedException(decryptString(""), ex);
		}
	}

	private final TrackingAction action;
	private final TrackingState state;

	// XORs each character with a five-character rotating key
	private static String decryptString(java.lang.String obfuscated)
	{ if (obfuscated.length() == 0) return obfuscated;
	char ca[] = obfuscated.toCharArray();
	int i = 0;
	do ca[i] ^= "\u0057\u004a\u0063\u004c\u0058".charAt(i % 5); while(++i < ca.length);
	return new String(ca);}
}
