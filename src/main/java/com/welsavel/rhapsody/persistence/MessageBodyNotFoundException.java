/*
 * Final PersistenceException subtype built from either a message or an underlying cause.
 */
package com.welsavel.rhapsody.persistence;

public final class MessageBodyNotFoundException extends PersistenceException {

	public MessageBodyNotFoundException(String message) {
		super(message);
	}

	public MessageBodyNotFoundException(Throwable initialCause) {
		super(initialCause);
	}
}
