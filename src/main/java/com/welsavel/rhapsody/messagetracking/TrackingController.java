/*
 * Handles each stage of one tracked message: registering it, recording or restoring that it was
 * sent, and processing a response to it.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.Message;

public interface TrackingController
{
	public void registerMessage(Message message) throws MessageTrackingException, InterruptedException;
	
	public void registerMessageSent(long messageId, Message message, String messageName) throws MessageTrackingException, InterruptedException;

	public void restoreMessageSent(long messageId, Message message, String messageName) throws MessageTrackingException, InterruptedException;
		
	public void processResponse(Message message) throws MessageTrackingException, InterruptedException;
}
