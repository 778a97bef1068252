package com.welsavel.rhapsody.messagetracking;

import org.apache.log4j.Logger;

class ResendDelayTimeoutTask implements Runnable
{
	private final DefaultTrackingResendDelayRegistrar registrar;
	private final TrackingResendDelayTimeoutListener listener;
	private final long timeoutId;
	
	ResendDelayTimeoutTask(final DefaultTrackingResendDelayRegistrar registrar,
			final TrackingResendDelayTimeoutListener listener, final long timeoutId) {
		this.registrar = registrar;
		this.listener = listener;
		this.timeoutId = timeoutId;
	}

	public void run() {
		try {
			this.listener.onTimeoutOccured();
		} catch (InterruptedException e) {
			Logger.getLogger(this.getClass()).warn(decodeString(""), e);
			return;
		} catch (Exception e2) {
			Logger.getLogger(this.getClass()).error(
					decodeString(""), e2);
			return;
		}
		finally{
			this.registrar.deregisterTrackingResendDelayTimeoutListener(this.timeoutId);
		}
	}

	private static String decodeString(String string) {
		if (string.length() == 0) return string;
		char[] array = string.toCharArray();
		int length = array.length;
		int i = 0;
		// XOR each character with a rotating five-character key
		do {
			switch (i % 5) {
			case 0: {
				array[i] ^= '\u0007';
				break;
			}
			case 1: {
				array[i] ^= '\n';
				break;
			}
			case 2: {
				array[i] ^= ')';
				break;
			}
			case 3: {
				array[i] ^= '$';
				break;
			}
			default: {
				array[i] ^= '>';
				break;
			}
			}
		} while (++i < length);
		return new String(array);
	}
}
