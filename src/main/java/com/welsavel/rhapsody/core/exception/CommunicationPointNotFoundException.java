/*
 * Exception whose message is exactly the name passed in, with no cause attached.
 */
package com.welsavel.rhapsody.core.exception;

public class CommunicationPointNotFoundException extends RhapsodyException {

	public CommunicationPointNotFoundException(String name) {
		super(name);
	}
}
