package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.Message;

/**
 * defines the contract by means of which a mechanism for communication reliability 
 * can be plugged in.
 * <p>
 * The plugin must be stateless (or be reentrant) because - it may be invoked many
 * times from multiple different transport threads without synchronization.
 * </p>
 */
public interface TrackingScheme
{
	/** returns an identifier for the tracking scheme */
	public String getId();
	
	/** returns a name of the tracking scheme */
	public String getName();
	
	/** gets the tracking information off a message destined for a commport */
	public TrackedMessageInfo getTrackedMessageInfo(Message trackedMessage);
	
	/** gets the tracking information off a message returned to the commthread after response has been received */
	public ResponseMessageInfo getResponseMessageInfo(Message responseMessage);
	
	/** determines if the given response is the one expected for the given tracked message */
	public boolean isResponseMessage(ResponseMessageInfo responseMessageInfo, TrackedMessageInfo originalMessageInfo);
	
	/**
	 * determines the act that the tracking scheme plugin wants to cause to happen
	 * given the event that has occurred and the state of the tracking scheme for a
	 * particular message.
	 */
	public TrackingAction getAction(TrackingEvent event, TrackingState state);
}
