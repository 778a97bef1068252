/*
 * Signals that visiting an audit event parameter failed. It carries a message and, optionally, the
 * cause.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class TrackingAuditEventParameterVisitException extends RhapsodyException
{
	public TrackingAuditEventParameterVisitException(final String msg) 
	{
		super(msg);
	}
	
	public TrackingAuditEventParameterVisitException(final String msg, final Throwable e) 
	{
		super(msg, e);
	}
}
