package com.welsavel.rhapsody.messagetracking;

/**
 * If an exception of this type is thrown from TrackingStateChangeListener.onStateChange the communication point is
 * free to choose whether to fail, retry, reroute or ignore the tracking.
 */
public class ResendException extends MessageTrackingException
{
    public ResendException(String msg)
    {
        super(msg);
    }

    public ResendException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
