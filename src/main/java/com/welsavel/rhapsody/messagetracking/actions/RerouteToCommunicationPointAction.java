package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.commpoint.NotRoutableMessageTag;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.messagetracking.events.DuplicateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.LateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.UnrecognizedRegisteredEvent;
import com.welsavel.rhapsody.messagetracking.events.UnsolicitedResponseEvent;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessagePersister;
import com.welsavel.rhapsody.queue.MessageQueueHolder;
import com.welsavel.rhapsody.queue.Queue;
import com.welsavel.rhapsody.util.NestedException;

public class RerouteToCommunicationPointAction implements TrackingAction
{

	public RerouteToCommunicationPointAction(TrackingEvent event, MessagePersister persister, MessageQueueHolder queueHolder, String queueName)
	{
		this.event = event;
		this.persister = persister;
		this.queueHolder = queueHolder;
		this.queueName = queueName;
		if(event instanceof DuplicateResponseEvent || event instanceof LateResponseEvent
                || event instanceof UnsolicitedResponseEvent || event instanceof UnrecognizedRegisteredEvent)
            event.getMessage().putMessageTag(new NotRoutableMessageTag());
        message = event.getMessage().copy();
		message.setBody(event.getMessage().getBody());
	}

	public void perform(TrackingActionContext context) throws TrackingActionFailedException, InterruptedException
	{
        boolean standardMode = TrackingActionFailedException.enabled;
        Queue queue = null;
        queue = queueHolder.getQueue(queueName);
        if(queue == null)
        {
            queue = queueHolder.getErrorQueue();
            message.setError(true);
            message.addError((new StringBuffer()).append(decryptString("")).append(queueName).append(decryptString("")).append(describeReason()).append(decryptString("")).toString());
        }
		persister.assignMessageID(message);
        message.auditMessageReRouted(message.getDestination(), message.getRoute(), queue.getName(), true);
        message.setOldDestination(message.getDestination());
        message.setDestination(queue.getName());
        message.setProperty(decryptString(""), describeReason());
        try
        {
            persister.updateMessageInStore(message);
            queue.addMessage(message);
        }
		catch(DBClosedException ex)
		{
			throw new TrackingActionFailedException(decryptString(""), ex);
		}
		catch(InterruptedException ex)
		{
			throw new TrackingActionFailedException(decryptString(""), ex);
		}
		if(standardMode)
		{
            NestedException.verbose = !NestedException.verbose;
		}
	}

	private String describeReason()
	{
		if(event instanceof DuplicateResponseEvent)
			return decryptString("");
		if(event instanceof LateResponseEvent)
			return decryptString("");
		if(event instanceof UnrecognizedRegisteredEvent)
			return decryptString("");
		if(event instanceof UnsolicitedResponseEvent)
			return decryptString("");
		else
			return decryptString("");
	}

	private final TrackingEvent event;
	private final MessagePersister persister;
	private final MessageQueueHolder queueHolder;
    private final Message message;
	private final String queueName;

	private static final String emptyString = "";

	// XORs each character with a five-character rotating key
	private static String decryptString(java.lang.String obfuscated)
	{ if (obfuscated.length() == 0) return obfuscated;
	char ca[] = obfuscated.toCharArray();
	int i = 0;
	do ca[i] ^= "\u007a\u0077\u0078\u0003\u0058".charAt(i % 5); while(++i < ca.length);
	return new String(ca);}
}
