/*
 * Called when a resend delay expires; it may be interrupted.
 */
package com.welsavel.rhapsody.messagetracking;

public interface TrackingResendDelayTimeoutListener
{
	public void onTimeoutOccured() throws InterruptedException;
}
