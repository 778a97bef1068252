/*
 * Declares what a route queue offers: priority and last-access settings, freeze and unfreeze, and
 * a message fetch taking a MessageAvailableListener.
 */
package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;

public interface RouteQueue {
    void setPriority(int priority);

    int getPriorityRating();

    void setLastAccessTime(long lastAccessTime);

    long getLastAccessTime();

    String getName();

    void freeze();

    void unfreeze();

    Message getMessageNoWait(MessageAvailableListener listener)
            throws InterruptedException, DBClosedException;
}
