/*
 * Supplies a TrackingAction whose perform ignores the context and does nothing, so callers can run
 * it without any effect or exception.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;

public class NoOperationAction implements TrackingAction
{

	public NoOperationAction()
	{
	}

	public void perform(TrackingActionContext context) throws TrackingActionFailedException
	{
	}
}
