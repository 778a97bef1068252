/*
 * Exception whose message is just the name passed in, with no cause.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterNotConfiguredException extends RhapsodyException {

	public FilterNotConfiguredException(String name) {
		super(name);
	}
}
