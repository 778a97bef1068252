package com.welsavel.rhapsody.messagetracking;

/**
 * State update synchronizer that does not do any synchronization, regardless
 * of the state requests. It is created for an
 * {@link OutInMessageTrackingController OutInMessageTrackingController}.
 */
class NoOpStateUpdateSynchronizer implements
		TrackingStateUpdateSynchronizer {

	/**
	 * Creates a "no-op" synchronizer that holds a reference to a controller.
	 * 
	 * @param controller the controller that this synchronizer serves
	 */
	NoOpStateUpdateSynchronizer(OutInMessageTrackingController controller) {
		super();
		
		this.controller = controller;
	}

	/** No-op implementation */
	public Object getUpdateStateLock(long timeout) {
		return null;
	}

	/** No-op implementation */
	public void releaseUpdateStateLock(Object lock) {
		// No-op
	}

	/**
	 * The controller associated with this synchronizer
	 */
	private final OutInMessageTrackingController controller;

}
