/*
 * A tracking event carries the message it concerns.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.Message;

public interface TrackingEvent
{
	public Message getMessage();
}
