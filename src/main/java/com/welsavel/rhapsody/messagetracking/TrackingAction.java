/*
 * A single tracking step that runs against the collaborators supplied by its context.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException;

public interface TrackingAction
{	
	public void perform(TrackingActionContext actionContext) throws TrackingActionFailedException, InterruptedException; 
}
