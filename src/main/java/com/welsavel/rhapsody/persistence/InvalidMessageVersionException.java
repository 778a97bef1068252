/*
 * Checked IOException subtype, so it fits any method that already declares IOException.
 */
package com.welsavel.rhapsody.persistence;

import java.io.IOException;

public class InvalidMessageVersionException extends IOException {

	public InvalidMessageVersionException() {
	}

	public InvalidMessageVersionException(String message) {
		super(message);
	}
}
