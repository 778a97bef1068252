package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInResendDelayTimeoutListener;
import com.welsavel.rhapsody.commpoint.commthread.SendDelayTimer;

import org.apache.log4j.Logger;

/**
 * An implementation of a resend delay that returns either if the given delay
 * period is reached or if it is interrupted.
 */
class ResendDelayTimer
		implements SendDelayTimer {
	
	/** The registrar associated with this timer */
	private final OutInTrackingResendDelayRegistrar registrar;
	
	/** The latest instant that is considered the end of the delay */
	private final long deadline;

	/** The listener notified when the delay has elapsed */
	private final OutInResendDelayTimeoutListener listener;
	
	/**
	 * Set internally (but synchronized on this instance) to indicate if there is
	 * a pending delay.
	 */
	private boolean delayPending;

	/**
	 * Constructor.
	 * 
	 * @param registrar
	 *            the registrar associated with the timer
	 * @param deadline
	 *            The latest instant that is considered the end of the delay
	 * @param listener
	 *            The listener notified when the delay has elapsed
	 */
	public ResendDelayTimer(OutInTrackingResendDelayRegistrar registrar,
                            long deadline, OutInResendDelayTimeoutListener listener) {
		this.registrar = registrar;
		this.deadline = deadline;
		this.listener = listener;
	}

	/**
	 * Wait for the delay period to elapse or the timer to be interrupted,
	 * whichever occurs first.
	 * 
	 * @see com.welsavel.rhapsody.commpoint.commthread.SendDelayTimer#performDelay()
	 */
	public synchronized void performDelay() {
		delayPending = true;

		long waitTime = deadline - System.currentTimeMillis();

		if (waitTime > 0) {
			try {
				// Wait until the deadline, waiting again after early wake-ups
				while (true) {
					wait(waitTime);

					// Stop without notifying the listener if the resend was
					// interrupted
					if (OutInTrackingResendDelayRegistrar
							.isResendInterrupted(registrar)) {
						delayPending = false;

						return;
					}

					if (waitTime > 0) {
						waitTime = deadline - System.currentTimeMillis();

						if (waitTime <= 0) {
							break;
						}
					}
				}
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).warn(
				        decode(""), e);
			}

			listener.onTimeoutOccured();
		}

		delayPending = false;
	}

	/**
	 * Wakes up a pending delay, if any.
	 * 
	 * @see com.welsavel.rhapsody.commpoint.commthread.SendDelayTimer#interruptDelay()
	 */
	public synchronized void interruptDelay() {
		if (delayPending) {
			notifyAll();
		}
	}

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 37 :
                            ((index % 5) == 1 ? 20 :
                            ((index % 5) == 2 ? 46 :
                            ((index % 5) == 3 ? 75 : 25)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

}
