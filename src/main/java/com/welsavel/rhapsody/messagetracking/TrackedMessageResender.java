/*
 * Resends one tracked message, picked by its tracking and message IDs, along a named route.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.exception.DBClosedException;

public interface TrackedMessageResender
{
	public void resendTrackedMessage(long trackingId, long messageId, String routeName, String messageName) throws ResendException, DBClosedException, InterruptedException; 
}
