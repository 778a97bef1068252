package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.queue.MessageQueueHolder;

public interface RhapsodyComponentController
{
    /**
     * Stops the communication point.
     *
     * @param communicationPointLabel      The communication point to stop
     * @param messageStore        The message store
     *
     * @throws RhapsodyException
     */
    void stopCommunicationPoint(String communicationPointLabel,
                                long startInterval,
                                long endInterval,
                                MessageStore messageStore,
                                MessageQueueHolder messageQueueHolder)
        throws RhapsodyException;
    
    /**
     * Stops the route.
     *
     * @param routeName     The name of the route to stop
     *
     * @throws RhapsodyException
     */
    void stopRoute(String routeName)
        throws RhapsodyException;
}
