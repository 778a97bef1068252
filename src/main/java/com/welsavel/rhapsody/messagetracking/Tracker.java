/*
 * Pairs a property check with a tracking step for outgoing messages, and another pair for incoming
 * messages. Resend tracking has a step but no check of its own.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;

public interface Tracker
{
	public boolean hasRequiredPropertiesForOutgoingMessageTracking(Message message);
	
	public void doOutgoingTracking(Message message) throws RhapsodyException, DBClosedException, MsgControlFieldsNotUniqueException, InterruptedException;
	
	public boolean hasRequiredPropertiesForIncomingMessageTracking(Message message);
	
	public void doIncomingTracking(Message message) throws RhapsodyException, DBClosedException, InterruptedException;	
	
	public void doResendTracking(Message message) throws RhapsodyException, DBClosedException, InterruptedException;
}
