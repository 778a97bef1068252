/*
 * A CommunicationPointException subtype; both constructors pass the message and cause straight to
 * super.
 */
package com.welsavel.rhapsody.commpoint;

public class SendMessageFailedException extends CommunicationPointException {
	public SendMessageFailedException(String message) {
		super(message);
	}

	public SendMessageFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
