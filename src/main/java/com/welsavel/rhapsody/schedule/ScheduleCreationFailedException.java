/*
 * Signals that a schedule could not be built, optionally wrapping an underlying Throwable. The
 * wrapped cause's message is appended to this exception's message, and its stack trace is printed
 * after this one's.
 */
package com.welsavel.rhapsody.schedule;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.io.PrintStream;
import java.io.PrintWriter;

/** Exception thrown when a schedule cannot be created; it may also
 *  wrap a root cause passed in as a Throwable
 */
public class ScheduleCreationFailedException extends RhapsodyException {

	/**
	 * Stays null for the message-only constructor. getMessage and both printStackTrace overloads
	 * test it before using it.
	 */
	private Throwable cause = null;

	ScheduleCreationFailedException(String message) {
		super(message);
	}

	ScheduleCreationFailedException(Throwable x) {
		// x is dereferenced here, so passing null throws NullPointerException.
		super(decodeString("") + x.getMessage());
		cause = x;
	}

	public String getMessage() {
		if (cause != null) {
			return super.getMessage() + decodeString("") + cause.getMessage();
		}
		else {
			return super.getMessage();
		}
	}

	public void printStackTrace() {
		// Goes through the PrintStream overload so the cause's trace is printed too.
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream s) {
		// Holding the stream's lock keeps both traces together when other writers also lock the
		// stream.
		synchronized (s) {
			super.printStackTrace(s);
			if (cause != null) {
				s.println(decodeString(""));
				cause.printStackTrace(s);
			}
		}
	}

	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			super.printStackTrace(s);
			if (cause != null) {
				s.println(decodeString(""));
				cause.printStackTrace(s);
			}
		}
	}

	// undoes the XOR masking of string literals
	private static String decodeString(String str) {
		if (str.length() == 0) return str;
		char[] chars = str.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 29;
				break;
			case 1:
				mask = 29;
				break;
			case 2:
				mask = 123;
				break;
			case 3:
				mask = 28;
				break;
			default:
				mask = 91;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
