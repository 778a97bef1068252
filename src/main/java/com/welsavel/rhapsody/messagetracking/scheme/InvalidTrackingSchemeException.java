/*
 * Exception for an invalid tracking scheme, carrying a message and optionally an underlying cause,
 * both passed on to RhapsodyException.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class InvalidTrackingSchemeException extends RhapsodyException {

    public InvalidTrackingSchemeException(String message) {
        super(message);
    }

    public InvalidTrackingSchemeException(String message, Throwable cause) {
        super(message, cause);
    }
}
