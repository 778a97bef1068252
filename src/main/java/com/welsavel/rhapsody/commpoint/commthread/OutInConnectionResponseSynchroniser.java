/*
 * Callbacks through which message tracking reports matched and unmatched responses; run uses
 * unsynchResponseReceived to decide whether to keep reading responses.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

public interface OutInConnectionResponseSynchroniser
{
	public void onTrackingCompletionWithMatchedResponse(MessageControlId messageControlID);
	public boolean onReceivingUnmatchedResponse(long msgControlId, MessageControlId messageControlID);
	public boolean unsynchResponseReceived(long messageControlID);
}
