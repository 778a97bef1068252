/*
 * Exception pairing a caller-supplied message text with the underlying cause it wraps.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterConfigurationException extends RhapsodyException {

	public FilterConfigurationException(String msg, Throwable t) {
		super(msg, t);
	}
}
