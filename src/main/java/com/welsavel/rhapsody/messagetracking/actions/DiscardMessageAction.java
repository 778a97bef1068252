/*
 * Marks the message carried by a tracking event so it is not routed further and flags it as an
 * error, recording a reason chosen from the event's concrete type. The event is fixed at
 * construction and perform reads its message on each call; the context argument is not used.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.commpoint.NotRoutableMessageTag;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.messagetracking.events.DuplicateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.LateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.UnrecognizedRegisteredEvent;
import com.welsavel.rhapsody.messagetracking.events.UnsolicitedResponseEvent;
import com.welsavel.rhapsody.persistence.Message;

public class DiscardMessageAction implements TrackingAction
{

	public DiscardMessageAction(TrackingEvent event)
	{
		this.event = event;
	}

	public void perform(TrackingActionContext context) throws TrackingActionFailedException
	{
		Message message = event.getMessage();
		message.putMessageTag(new NotRoutableMessageTag());
		message.addError(describeEvent(event));
		message.setError(true);
	}

	private String describeEvent(TrackingEvent event)
	{
		// The checks run in order, so the first matching event type picks the text; a subtype
		// placed after its supertype would never reach its own branch.
		if(event instanceof UnrecognizedRegisteredEvent)
			return decryptString("");
		if(event instanceof DuplicateResponseEvent)
			return decryptString("");
		if(event instanceof LateResponseEvent)
			return decryptString("");
		if(event instanceof UnsolicitedResponseEvent)
			return decryptString("");
		if(event instanceof ResponseEvent)
		{
			// Response events embed their response code between two fixed texts; a null code is
			// appended as "null" by StringBuffer.
			String responseCode = ((ResponseEvent)event).getResponseMessageInfo().getResponseCode();
			return (new StringBuffer()).append(decryptString("")).append(responseCode).append(decryptString("")).toString();
		} else
		{
			// Any other event type falls back to a fixed prefix followed by the event's toString.
			return (new StringBuffer()).append(decryptString("")).append(event).toString();
		}
	}

	private final TrackingEvent event;

	// XORs each character with a five-character rotating key
	private static String decryptString(java.lang.String obfuscated)
	{ if (obfuscated.length() == 0) return obfuscated;
	char ca[] = obfuscated.toCharArray();
	int i = 0;
	do ca[i] ^= "\u0060\u0051\u001f\u006b\u0050".charAt(i % 5); while(++i < ca.length);
	return new String(ca);}
}
