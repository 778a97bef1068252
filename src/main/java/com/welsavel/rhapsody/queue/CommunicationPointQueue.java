/*
 * Queue operations used by communication points: adding wrapped messages, taking messages from a
 * named connection node with or without waiting, and pausing delivery.
 */
package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageWrapper;

public interface CommunicationPointQueue
{
    void addMessage(MessageWrapper message);
    Message getMessageNoWait(String connectionNodeName) throws InterruptedException, DBClosedException;
    Message getMessage(String connectionNodeName, long timeout) throws DBClosedException;
    /**
     * In MessageQueue, freezing wakes waiting getMessage calls, which then return null; unfreezing
     * wakes them again to retry.
     */
    public void freeze();
    public void unfreeze();
}
