/*
 * Exception for scheme serialisation failures, built from a message, optionally with a cause.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class SchemeSerializationException extends RhapsodyException {

	public SchemeSerializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public SchemeSerializationException(String message) {
		super(message);
	}
	
	/**
	 * Shared mutable counter, zero until assigned.
	 */
	public static int exceptionDepth;
}
