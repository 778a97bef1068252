/*
 * Exception carrying only the passed name as its message, without a cause.
 */
package com.welsavel.rhapsody.core.exception;

public class MessageCounterCreationException extends RhapsodyException {

	public MessageCounterCreationException(String name) {
		super(name);
	}
}
