/*
 * Contract for a named communication task that is run and then cleaned up.
 */
package com.welsavel.rhapsody.commpoint.commthread;

public interface CommunicationStrategy
{
	public void cleanup();
	
	public void run();
	
	public String getName();
}
