package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.messagetracking.MessageTrackingException;

/**
 * A tracking persistence exception thrown when persisting of a tracking state
 * fails.
 * 
 */
public class TrackingPersistenceException extends MessageTrackingException {
    /** Shared control flag checked by the persistence classes. */
    public static boolean enabled;

    /**
     * Constructs an exception.
     *
     * @param message the exception message.
     */
    public TrackingPersistenceException(String message) {
        super(message);
    }

    /**
     * Constructs an exception.
     *
     * @param message the exception message.
     * @param cause the initial exception.
     */
    public TrackingPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
