/*
 * Exception whose message is just the given name, with no cause attached.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterNotFoundException extends RhapsodyException {

	public FilterNotFoundException(String name) {
		super(name);
	}
}
