/*
 * Exception whose message is just the given name, with no cause attached.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterTypeNotFoundException extends RhapsodyException {

	public FilterTypeNotFoundException(String name) {
		super(name);
	}
}
