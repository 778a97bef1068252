package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.persistence.Message;

/**
 * This class forwards messages to filters by means of
 * Process.getFilterToProcessMessages().
 * 
 */
final class FilterMessageForwarder
	implements MessageProcessor
{
	private FilterMessageForwarder ()
	{
	}

	/**
	 * Sends messages to the specified filter.
	 * 
	 * @param location
	 *            The location of the filter.
	 * @param name
	 *            The name of the processor (filter).
	 * @param messages
	 *            The messages to process.
	 * @exception InterruptedException
	 *            In case of a premature interrupt.
	 */

	public final void processMessages (String location, String name, Message[] messages)
			throws InterruptedException
	{
		com.welsavel.rhapsody.core.Process.getFilterToProcessMessages (location, name,
			messages);
	}

	/**
	 * Sends messages to the specified filter.
	 * 
	 * @param baseline
	 *            The baseline passed on with the messages.
	 * @param location
	 *            The location of the filter.
	 * @param name
	 *            The filter name.
	 * @param messages
	 *            The messages to forward.
	 * @exception InterruptedException
	 *            In case of a premature interrupt.
	 */

	public final void processMessages (int baseline, String location, String name,
				Message[] messages) throws InterruptedException
	{
		com.welsavel.rhapsody.core.Process.getFilterToProcessMessages (baseline,
			location, name, messages);
	}

	FilterMessageForwarder (FilterAccessMarker marker)
	{
		this ();
	}
}
