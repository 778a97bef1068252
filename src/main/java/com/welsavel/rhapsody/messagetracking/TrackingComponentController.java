package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.queue.MessageQueueHolder;

/**
 * Component controller used by message tracking to stop communication points
 * and routes for a tracking scheme.
 */
class TrackingComponentController implements RhapsodyComponentController {

	/** The TrackingScheme with which this instance is working */
	private final TrackingScheme trackingScheme;

	/** This component controller's resender */
	private final TrackedMessageResender resender;

    /**
     * Creates a new controller instance for the tracking scheme.
     *
     * @param trackingScheme the tracking scheme this controller works for
     * @param resender the resender responsible for resending messages on this
     * component
     *
     * @throws RhapsodyException Won't.
     */
	TrackingComponentController(TrackingScheme trackingScheme,
			TrackedMessageResender resender) throws RhapsodyException {
		this.trackingScheme = trackingScheme;
		this.resender = resender;
	}

    /**
     * Starts a {@link CommPointResendThread} for the communication point.
     *
     * @param name the name of the communication point
     * @param restartParameter passed on to the started thread
     * @param scheduledWorkMaxIdleTime passed on to the started thread
     * @param messageStore the message store (not used)
     * @param holder the queue holder (not used)
     * @throws RhapsodyException will not be
     * @see RhapsodyComponentController#stopCommunicationPoint(java.lang.String, long, long, com.welsavel.rhapsody.persistence.MessageStore, com.welsavel.rhapsody.queue.MessageQueueHolder)
     */
	public void stopCommunicationPoint(String name,
            long restartParameter,
            long scheduledWorkMaxIdleTime,
            MessageStore messageStore,
			MessageQueueHolder holder) throws RhapsodyException {

		long sleepPeriod = restartParameter;
		long timeout = scheduledWorkMaxIdleTime;

        String resendErrorPrefix = decode("");

		new CommPointResendThread(this, resendErrorPrefix, name, timeout,
				sleepPeriod).start();
	}

    /**
     * Stops the route.
     *
     * @param name the name of the route to stop
     * @throws RhapsodyException if the state manager reports a failure
     * @see RhapsodyComponentController#stopRoute(java.lang.String)
     */
	public void stopRoute(String name) throws RhapsodyException {
        String result = StateManager.getInstance()
                .stopRoute(name, createSession(), false);

        String friendlyName = StateManager.getInstance().getRouteUserName(name);

        if (result != null) {
            throw new RhapsodyException(
                    decode("") + friendlyName
                    + decode("") + trackingScheme.getName()
                    + decode("") + result
                    + decode(""));
        }

        MessageTrackingController.getLogger().info(
                decode("") + friendlyName
                        + decode("") + trackingScheme.getName()
                        + decode(""));
    }

    /**
     * Creates the administration session used to stop routes.
     *
     * @return administration session
     */
    private AdministrationSession createSession() {
        DefaultCommandSource source = new DefaultCommandSource(this);

        AdministrationSession session = new AdministrationSession(source, decode(""));
        session.setUser(decode(""));

        return session;
    }

	/**
	 * Creates a new administration session for the given controller.
	 * 
	 * @return the AdministrationSession object created for this controller
	 */
	static AdministrationSession sessionOf(TrackingComponentController controller) {
		return controller.createSession();
	}

	/**
	 * Returns the tracking scheme of the given controller.
	 * 
	 * @return the TrackingScheme object associated with this controller
	 */
	static TrackingScheme trackingSchemeOf(TrackingComponentController controller) {
		return controller.trackingScheme;
	}

	/**
	 * Returns the resender of the given controller.
	 * 
	 * @return the TrackedMessageResender object associated with this controller
	 */
	static TrackedMessageResender resenderOf(TrackingComponentController controller) {
		return controller.resender;
	}

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 43 :
                            ((index % 5) == 1 ? 76 :
                            ((index % 5) == 2 ? 69 :
                            ((index % 5) == 3 ? 33 : 46)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

}
