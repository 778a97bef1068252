/*
 * Contract for a communication thread that can be started and stopped.
 */
package com.welsavel.rhapsody.commpoint.commthread;

public interface CommunicationThread
{
	public void start();
	
	public void stop();
}
