/*
 * Holds the three parts of one response-timeout registration together: the timer task, the
 * tracking listener and the response-timeout listener. They can then be retrieved as a unit
 * through the getters.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.util.AlternativeTimerTask;

class ResponseTimeoutRegistration
{
	private final DefaultTrackingResponseTimeoutListenerRegistrar registrar;
	private final AlternativeTimerTask task;
	private final TrackingListener trackingListener;
	private final TrackingResponseTimeoutListener responseTimeoutListener;

	/**
	 * No argument is checked for null. Each getter returns exactly the reference passed in here,
	 * and the fields are final, so a registration never changes after it is built.
	 */
	public ResponseTimeoutRegistration(final DefaultTrackingResponseTimeoutListenerRegistrar registrar,
			final AlternativeTimerTask task, final TrackingListener trackingListener,
			final TrackingResponseTimeoutListener responseTimeoutListener) {
		this.registrar = registrar;
		this.task = task;
		this.trackingListener = trackingListener;
		this.responseTimeoutListener = responseTimeoutListener;
	}

	public AlternativeTimerTask getTask() {
		return this.task;
	}

	public TrackingListener getTrackingListener() {
		return this.trackingListener;
	}

	public TrackingResponseTimeoutListener getTrackingResponseTimeoutListener() {
		return this.responseTimeoutListener;
	}
}
