/*
 * Queue-specific NestedException carrying a message and, optionally, the exception that caused it.
 */
package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.util.NestedException;

public class QueueException extends NestedException
{
    public QueueException(String message)
    {
        super(message);
    }

    public QueueException(String message, Exception e)
    {
        super(message, e);
    }
}
