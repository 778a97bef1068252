/*
 * Store operations for messages: updating a stored message, assigning an ID, and replacing one
 * message or an array of them with a list of updates. Each store call may fail with
 * DBClosedException or InterruptedException.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;

import java.util.List;

public interface MessagePersister {

	public abstract void updateMessageInStore(Message message)
		throws DBClosedException, InterruptedException;

	public abstract void assignMessageID(Message message);

	public abstract void replaceMessage(Message message, List updates)
		throws DBClosedException, InterruptedException;

	public abstract void replaceMessage(Message mArray[], List updates)
		throws DBClosedException, InterruptedException;
}
