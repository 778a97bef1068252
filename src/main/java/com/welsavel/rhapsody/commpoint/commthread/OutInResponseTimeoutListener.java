/*
 * Callback invoked by notifyResponseTimeout on each registered listener; throwing
 * InterruptedException skips the remaining listeners.
 */
package com.welsavel.rhapsody.commpoint.commthread;

public interface OutInResponseTimeoutListener
{
	public void onTimeoutOccured() throws InterruptedException;
}
