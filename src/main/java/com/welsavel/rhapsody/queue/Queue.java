/*
 * Common operations on a named message queue: browsing, adding at the tail or head, removing by
 * ID, and counting.
 */
package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageWrapper;

import java.util.List;

public interface Queue
{
    public void destroy();

    public String getName();

    public List browse() throws DBClosedException, InterruptedException;

    public void addMessage(MessageWrapper wrapper);

    public void prependMessage(MessageWrapper wrapper);

    public Message getMessageByID(long id) throws DBClosedException, InterruptedException;

    public void setMessageCount(long count);

    /**
     * MessageQueue throws UnsupportedOperationException from setMessageCount always, and from
     * getCount unless the queue was created as counted.
     */
    public long getCount();
}
