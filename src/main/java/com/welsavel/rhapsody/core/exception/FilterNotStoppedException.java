/*
 * Exception whose message is exactly the name passed in, and no cause.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterNotStoppedException extends RhapsodyException {

	public FilterNotStoppedException(String name) {
		super(name);
	}
}
