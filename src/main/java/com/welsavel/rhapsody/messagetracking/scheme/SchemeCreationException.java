/*
 * Exception that SchemeFactory.createScheme declares for a tracking scheme that could not be built
 * from its configuration, carrying a message and optionally the cause.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageTrackingException;

/**
 * Wrapper for errors that occurred creating a scheme
 */
public class SchemeCreationException extends MessageTrackingException {

    public SchemeCreationException(String message) {
        super(message);
    }

    public SchemeCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
