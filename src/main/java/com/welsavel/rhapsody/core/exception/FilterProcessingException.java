/*
 * Exception with a message and optional cause that can write its message text onto a Message as an
 * error entry through addErrorsToMessage.
 */
package com.welsavel.rhapsody.core.exception;

import com.welsavel.rhapsody.persistence.Message;

public class FilterProcessingException extends RhapsodyException {

	public FilterProcessingException(String msg) {
		super(msg);
	}

	public FilterProcessingException(String msg, Throwable t) {
		super(msg, t);
	}

	/**
	 * Records this error on the message that failed.
	 */
	public void addErrorsToMessage(Message message) {
		message.addError(getMessage());
	}
}
