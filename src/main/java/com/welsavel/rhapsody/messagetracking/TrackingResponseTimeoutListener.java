package com.welsavel.rhapsody.messagetracking;

/**
 * defines the contract by means of which a tracking mechanism plugin can listen
 * for a timeout on receiving response from a commpoint.
 */
public interface TrackingResponseTimeoutListener
{
	/**
	 * called when a timeout occurs.
	 * @throws InterruptedException in an error occurs.
	 */
	public void onTimeoutOccured() throws InterruptedException;
}
