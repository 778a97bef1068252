package com.welsavel.rhapsody.messagetracking;

import org.apache.log4j.Logger;

class ResponseTimeoutTask implements Runnable
{
	private final DefaultTrackingResponseTimeoutListenerRegistrar registrar;
	private final TrackingResponseTimeoutListener listener;
	private final long timeoutId;
	
	ResponseTimeoutTask(final DefaultTrackingResponseTimeoutListenerRegistrar registrar,
			final TrackingResponseTimeoutListener listener, final long timeoutId) {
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
			this.registrar.deregisterTrackingResponseTimeoutListener(this.listener, this.timeoutId);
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
				array[i] ^= ' ';
				break;
			}
			case 1: {
				array[i] ^= 'e';
				break;
			}
			case 2: {
				array[i] ^= ':';
				break;
			}
			case 3: {
				array[i] ^= '\u000b';
				break;
			}
			default: {
				array[i] ^= 'B';
				break;
			}
			}
		} while (++i < length);
		return new String(array);
	}
}
