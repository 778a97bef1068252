/*
 * Restores a message from a MessageWrapper; this can fail with DBClosedException or be
 * interrupted.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;

public interface MessageRestorer {

	public abstract void restoreMessage(MessageWrapper wrapper)
		throws DBClosedException, InterruptedException;
}
