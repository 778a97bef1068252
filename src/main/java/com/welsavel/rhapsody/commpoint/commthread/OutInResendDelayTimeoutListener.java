/*
 * A single no-argument callback reporting that a timeout has occurred.
 */
package com.welsavel.rhapsody.commpoint.commthread;

public interface OutInResendDelayTimeoutListener
{
	public void onTimeoutOccured();
}
