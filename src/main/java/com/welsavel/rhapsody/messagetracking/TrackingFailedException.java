/*
 * Message-tracking failure carrying a message and, optionally, its cause.
 */
package com.welsavel.rhapsody.messagetracking;

public class TrackingFailedException extends MessageTrackingException
{
	public TrackingFailedException(final String msg) 
	{
		super(msg);
	}
	
	public TrackingFailedException(final String msg, final Throwable e) 
	{
		super(msg, e);
	}
}
