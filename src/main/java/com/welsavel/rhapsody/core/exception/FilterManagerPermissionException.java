/*
 * Exception carrying a single caller-supplied message string and no underlying cause.
 */
package com.welsavel.rhapsody.core.exception;

public class FilterManagerPermissionException extends RhapsodyException {

	public FilterManagerPermissionException(String msg) {
		super(msg);
	}
}
