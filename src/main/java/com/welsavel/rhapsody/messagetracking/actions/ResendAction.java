package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.MessageTrackingException;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.states.ResendOrderedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

public class ResendAction implements TrackingAction
{

	public ResendAction(SentState sentState, int resendCount)
	{
		this.sentState = sentState;
		this.resendCount = resendCount;
	}

	public void perform(TrackingActionContext context) throws TrackingActionFailedException, InterruptedException
	{
		String communicationPointId = sentState.getCommunicationPointId();
		long messageID = sentState.getMessageId();
		try
		{
			context.getTrackedMessageResender().resendTrackedMessage(sentState.getTrackingId(), messageID, communicationPointId, sentState.getConnectionId());
			context.getTrackingStateUpdater().updateState(new ResendOrderedState(sentState, resendCount));
		}
		catch(MessageTrackingException ex)
		{
			throw new TrackingActionFailedException((new StringBuffer()).append(decryptString("")).append(messageID).append(decryptString("")).append(communicationPointId).toString(), ex);
		}
		catch(DBClosedException ex)
		{
			throw new TrackingActionFailedException((new StringBuffer()).append(decryptString("")).append(messageID).append(decryptString("")).append(communicationPointId).toString(), ex);
		}
	}

	private final SentState sentState;
	private final int resendCount;

	// XORs each character with a five-character rotating key
	private static String decryptString(java.lang.String obfuscated)
	{ if (obfuscated.length() == 0) return obfuscated;
	char ca[] = obfuscated.toCharArray();
	int i = 0;
	do ca[i] ^= "\u002c\u0003\u0029\u0067\u007a".charAt(i % 5); while(++i < ca.length);
	return new String(ca);}
}
