/*
 * Resends either a given Message or a tracked message, the latter identified by message ID,
 * tracking ID, and source and target names. Both forms may fail with DBClosedException,
 * ResendException or InterruptedException.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.ResendException;

public interface MessageResender {

	public abstract void resendMessage(Message message)
		throws DBClosedException, RhapsodyException, ResendException, InterruptedException;

	public abstract void resendTrackedMessage(long messageId, long trackingId, String sourceName, String targetName)
		throws DBClosedException, ResendException, InterruptedException;
}
