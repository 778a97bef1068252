package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;

/**
 * Used by tracking controllers to update tracking states.
 */
class ControllerStateUpdater implements
		TrackingStateUpdater {
	
	private final ControllerActionContext actionContext;

	/**
	 * Creates a new updater instance.
	 * 
	 * @param actionContext the context in which this object operates
	 * @throws InterruptedException if interrupted
	 * @throws TrackingPersistenceException Won't.
	 */
	ControllerStateUpdater(ControllerActionContext actionContext) throws
			InterruptedException,TrackingPersistenceException {
		super();
		
		this.actionContext = actionContext;
	}

	/**
	 * Updates the state of a tracked message.
	 * 
	 * @param state the new state
	 * @throws TrackingPersistenceException if the state could not be stored
	 * @throws InterruptedException if interrupted
	 * @see com.welsavel.rhapsody.messagetracking.TrackingStateUpdater#updateState(com.welsavel.rhapsody.messagetracking.TrackingState)
	 */
	public void updateState(TrackingState state) throws
            TrackingPersistenceException, InterruptedException {
		// Update data store.
		MessageTrackingController.getPersistence(
    ControllerActionContext.controllerOf(actionContext)).updateState(state);

		// For either of these two state classes, deregister any listeners
		// registered for this tracking ID.
		if (state.getClass() == SuccessState.class
				|| state.getClass() == FailedState.class) {
			MessageTrackingController
					.deregisterAllListeners(
    ControllerActionContext.controllerOf(actionContext),
							state.getTrackingId());
		}
	}

	/**
	 * Returns the update state lock object that should be used.
	 * 
	 * @param waitPeriod in milliseconds to wait before giving up
	 * @return the synchronization object to be used
	 * @throws InterruptedException if interrupted
	 * @see com.welsavel.rhapsody.messagetracking.TrackingStateUpdater#getUpdateStateLock(long)
	 */
	public Object getUpdateStateLock(long waitPeriod) throws
            InterruptedException {
		// Return synchronization object.
		return MessageTrackingController
				.getStateUpdateSynchronizer(
    ControllerActionContext.controllerOf(actionContext)).getUpdateStateLock(
						waitPeriod);
	}

	/**
	 * Releases the update state lock object that was used.
	 * 
	 * @param lock the synchronization object returned by the previous call to
	 *            getUpdateStateLock()
	 * @see com.welsavel.rhapsody.messagetracking.TrackingStateUpdater#releaseUpdateStateLock(Object)
	 */
	public void releaseUpdateStateLock(Object lock) {
		MessageTrackingController
				.getStateUpdateSynchronizer(
    ControllerActionContext.controllerOf(actionContext)).releaseUpdateStateLock(
						lock);
	}

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 81 :
                            ((index % 5) == 1 ? 54 :
                            ((index % 5) == 2 ? 9 :
                            ((index % 5) == 3 ? 77 : 107)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

}
