package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

/**
 * Implementation of a {@link TrackingActionContext} which returns sub-objects
 * belonging to a {@link MessageTrackingController}.
 */
final class ControllerActionContext
		implements TrackingActionContext {

	/** The tracking controller that the actions were invoked upon */
	private final MessageTrackingController controller;

	    /**
     * Creates a new controller action context for a tracking controller.
     * 
     * @param controller
     *            the tracking controller with respect to which this context
     *            applies
     */
	public ControllerActionContext(MessageTrackingController controller) {
	    super();

		this.controller = controller;
	}

	/**
	 * Gets a tracking state updater that updates tracking states for the
	 * controller.
	 * 
	 * @return a tracking state updater object
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackingStateUpdater()
	 */
	public TrackingStateUpdater getTrackingStateUpdater() {
		try {
			return new ControllerStateUpdater(this);
		} catch (InterruptedException ie) {
			throw rethrow(ie);
		} catch (TrackingPersistenceException tpe) {
			throw rethrow(tpe);
		}
	}

	/**
	 * Gets a tracking listener registrar that causes the controller to notify
	 * the tracking state changes of interest to the given listener.
	 * 
	 * @return the registrar object
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackingListenerRegistrar()
	 */
	public TrackingListenerRegistrar getTrackingListenerRegistrar() {
		return MessageTrackingController.getEventBroadcaster(controller);
	}

	/**
	 * Gets a tracked message resender object that allows forwarding of messages
	 * to the message tracking resend mechanisms.
	 * 
	 * @return a resender object to use when resending
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackedMessageResender()
	 */
	public TrackedMessageResender getTrackedMessageResender() {
		return MessageTrackingController.getResender(controller);
	}

	/**
	 * Gets an audit event registrar with which components can register audit
	 * events.
	 * 
	 * @return a registrar to use when registering audit events
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackingAuditEventRegistrar()
	 */
	public TrackingAuditEventRegistrar getTrackingAuditEventRegistrar() {
		return MessageTrackingController.getPersistence(controller);
	}

	/**
	 * Gets an object which shall register response timeout listeners.
	 * 
	 * @return registrar of listeners for response timeout
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackingResponseTimeoutListenerRegistrar()
	 */
	public TrackingResponseTimeoutListenerRegistrar getTrackingResponseTimeoutListenerRegistrar() {
		return MessageTrackingController.getResponseTimeoutListenerRegistrar(controller);
	}

	/**
	 * Gets an object which shall register resend delay timeout listeners.
	 * 
	 * @return registrar of listeners for resend delay timeout
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackingResendDelayTimeoutListenerRegistrar()
	 */
	public TrackingResendDelayTimeoutListenerRegistrar getTrackingResendDelayTimeoutListenerRegistrar() {
		return MessageTrackingController.getResendDelayTimeoutListenerRegistrar(controller);
	}

	/**
	 * Returns the component controller of the message tracking controller.
	 * 
	 * @return a component controller
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getRhapsodyComponentController()
	 */
	public RhapsodyComponentController getRhapsodyComponentController() {
		return MessageTrackingController.getComponentController(controller);
	}

	/**
	 * Returns the synchronizer that must be used for state updates.
	 * 
	 * @return synchronizer used for state updates
	 * @see com.welsavel.rhapsody.messagetracking.TrackingActionContext#getTrackingStateUpdateSynchronizer()
	 */
	public TrackingStateUpdateSynchronizer getTrackingStateUpdateSynchronizer() {
        return MessageTrackingController.getStateUpdateSynchronizer(controller);
	}

	/**
	 * Returns the controller of the given context.
	 * 
	 * @return the controller associated with the context
	 */
	static MessageTrackingController controllerOf(ControllerActionContext context) {
		return context.controller;
	}

	/** Throws the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
