/*
 * Stops a pending response timeout once a response arrives. On a ResponseEvent it cancels the
 * timer task, removes itself from the registrar's listener registrar under the timeout id, and
 * then deregisters the response-timeout listener. Any other event type is ignored.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.util.AlternativeTimerTask;

class ResponseTimeoutCanceller implements TrackingListener
{
	private final TrackingResponseTimeoutListener listener;
	private final long timeoutId;
	private final DefaultTrackingResponseTimeoutListenerRegistrar registrar;
	private final AlternativeTimerTask task;
	
	ResponseTimeoutCanceller(final DefaultTrackingResponseTimeoutListenerRegistrar registrar,
			final AlternativeTimerTask task, final long timeoutId, final TrackingResponseTimeoutListener listener) {
		this.registrar = registrar;
		this.task = task;
		this.timeoutId = timeoutId;
		this.listener = listener;
	}

	public void onTrackingEvent(final TrackingEvent event) throws InterruptedException {
		if (event instanceof ResponseEvent) {
			// The task is cancelled before either deregistration call, so it is already stopped
			// even if one of those calls throws.
			this.task.cancel();
			DefaultTrackingResponseTimeoutListenerRegistrar.getListenerRegistrar(this.registrar)
					.deregisterTrackingListener(this.timeoutId, this);
			this.registrar.deregisterTrackingResponseTimeoutListener(this.listener, this.timeoutId);
		}
	}
}
