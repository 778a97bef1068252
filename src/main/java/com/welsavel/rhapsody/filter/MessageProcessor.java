package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.persistence.Message;

/**
 * Interface to a message processor.
 * 
 */


interface MessageProcessor
{

	/**
	 * Initiates the processing of messages.
	 * 
	 * @param location
	 *            The location of the filter.
	 * @param name
	 *            The filter's name.
	 * @param messages
	 *            The messages to forward.
	 * @exception InterruptedException
	 *            In case of a premature interrupt.
	 */

	public void processMessages (String location, String name, Message[] messages)
			throws InterruptedException;

	/**
	 * Initiates the processing of messages.
	 * 
	 * @param baseline
	 *            The baseline passed on with the messages.
	 * @param location
	 *            The location of the filter.
	 * @param name
	 *            The filter's name.
	 * @param messages
	 *            The messages to forward.
	 * @exception InterruptedException
	 *            In case of a premature interrupt.
	 */

	public void processMessages (int baseline, String location, String name, Message[] messages)
			throws InterruptedException;

}
