/*
 * Exception carrying only the passed name as its message, without a cause.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterNotRunningException extends RhapsodyException {

	public FilterNotRunningException(String name) {
		super(name);
	}
}
