/*
 * Contract for a strategy that reports whether it can idle and checks its idle state.
 */
package com.welsavel.rhapsody.commpoint.commthread;

public interface IdlingCommunicationStrategy
{
	public boolean isIdleable();
	
	public void checkIdle();
}
