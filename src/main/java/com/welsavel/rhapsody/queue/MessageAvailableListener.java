package com.welsavel.rhapsody.queue;

/**
 * When a message is requested from a queue with the requested message source being
 * <i>non-blocking with a MessageAvailableListener reference</i>, if no messages are available in the queue the
 * callback instance provided is registered with the queue so when a message is added to the queue,
 * the queue notifies the listener so that another attempt can be made to retrieve a message from the queue.
 *
 */
public interface MessageAvailableListener
{
    public void messageAvailable(RouteQueue queue);
}
