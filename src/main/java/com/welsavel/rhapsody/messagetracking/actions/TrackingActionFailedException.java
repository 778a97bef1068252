/*
 * Signals that a tracking action could not complete, carrying either a message alone or a message
 * plus the underlying cause for exception chaining.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.MessageTrackingException;

public class TrackingActionFailedException extends MessageTrackingException
{
    public TrackingActionFailedException(final String s) {
        super(s);
    }
    
    public TrackingActionFailedException(final String s, final Throwable t) {
        super(s, t);
    }
    
    public static boolean flag;

    public static boolean enabled = false;

    public static boolean controlFlag = false;
}
