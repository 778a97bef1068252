/*
 * Gives a tracked message's control ID and its message name.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackedMessageInfo
{	
	public MessageControlId getMessageControlId(); 
	
	public String getMessageName();
}
