package com.welsavel.rhapsody.queue;

public interface MessageQueueHolder
{
    /**
     * Returns the error queue.
     *
     * @return the error queue.
     */
    public Queue getErrorQueue();

    public Queue getHoldQueue();

    public Queue getDeleteQueue();

    /**
     * Get the queue with the given name.
     *
     * @param queueName the name of the queue.
     * @return the matching queue.
     */
    public Queue getQueue(String queueName);
}
