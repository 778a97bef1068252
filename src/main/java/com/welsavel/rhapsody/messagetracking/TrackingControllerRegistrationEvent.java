/*
 * Event telling listeners that a tracking controller was registered for a message protocol ID.
 */
package com.welsavel.rhapsody.messagetracking;

import java.util.EventObject;

public class TrackingControllerRegistrationEvent extends EventObject
{
	private final String messageProtocolId;
	
	public TrackingControllerRegistrationEvent(final Object source, final String messageProtocolId)
	{
		super(source);
		
		this.messageProtocolId = messageProtocolId;
	}
	
	/**
	 * Returns the message protocol ID given to the constructor.
	 */
	public String getCommunicationPointId() 
	{
		return messageProtocolId;
	}

}
