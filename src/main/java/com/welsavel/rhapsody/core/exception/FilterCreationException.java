/*
 * Exception whose message joins a filter name and a reason as "name: reason", e.g. "Reader: no
 * path", optionally with a cause.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterCreationException extends RhapsodyException {

	public FilterCreationException(String filterName, String reason) {
		super(filterName + ": " + reason);
	}

	public FilterCreationException(String filterName, String reason, Throwable t) {
		super(filterName + ": " + reason, t);
	}
}
