package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInResendDelayTimeoutListener;

import org.apache.log4j.Logger;

/**
 * Adapter for a {@link TrackingResendDelayTimeoutListener}.
 */
class ResendDelayTimeoutAdapter
		implements OutInResendDelayTimeoutListener {

	/** The key passed to the registrar once the listener was notified */
	private final long key;

	/** The listener for the timeout */
	private final TrackingResendDelayTimeoutListener listener;

	/** The registrar with which this instance is associated */
	private final OutInTrackingResendDelayRegistrar registrar;

	/**
	 * Constructor.
	 * 
	 * @param registrar 
	 *            the registrar with which this instance is associated
	 * @param listener 
	 *            the TrackingResendDelayTimeoutListener to notify
	 * @param key 
	 *            the key passed to the registrar once the listener was notified
	 */
	ResendDelayTimeoutAdapter(OutInTrackingResendDelayRegistrar registrar,
                              TrackingResendDelayTimeoutListener listener, long key) {
		this.registrar = registrar;
		this.listener = listener;
		this.key = key;
	}

	/**
	 * Notifies the listener of the timeout, then removes the registration
	 * from the registrar.
	 * 
	 * @see com.welsavel.rhapsody.commpoint.commthread.OutInResendDelayTimeoutListener#onTimeoutOccured()
	 */
	public void onTimeoutOccured() {
		try {
			listener.onTimeoutOccured();

			OutInTrackingResendDelayRegistrar.removeRegistration(registrar, key);
		} catch (Exception ex) {
			// a failing listener is logged, not propagated
			Logger.getLogger(getClass()).error(
			        decode(""), ex);
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @see com.welsavel.rhapsody.commpoint.commthread.OutInResendDelayTimeoutListener#onDeregister()
	 */
	public void onDeregister() {
	}

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 41 :
                            ((index % 5) == 1 ? 30 :
                            ((index % 5) == 2 ? 15 :
                            ((index % 5) == 3 ? 7 : 71)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

}
