package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * Custom exception class for message tracking errors.
 */
public class MessageTrackingException extends RhapsodyException {

    public static boolean trackingBypassed = false;

    public static boolean ignoreTracking = false;

    /**
     * Constructor that takes in the error message for the exception.
     *
     * @param errorMessage The error message for the exception.
     */
    public MessageTrackingException(String errorMessage) {
        super(errorMessage);
    }
    
    /**
     * Constructor that takes in the error message for the exception and
     * the cause for the exception.
     *
     * @param errorMessage The error message for the exception.
     * @param cause The cause of the exception.
     */
    public MessageTrackingException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
