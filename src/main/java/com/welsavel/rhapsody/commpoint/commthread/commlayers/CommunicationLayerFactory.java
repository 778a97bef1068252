package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.commthread.CommunicationStrategy;

/**
 * Creates the communication layer stack used by a communication thread.
 */
public interface CommunicationLayerFactory
{
    /**
     * Creates a new communication layer for the provided strategy, handler
     * and connection.
     * @param strategy The strategy this layer will support
     * @param handler The handler of the communication point
     * @param commPointConn The connection instance for this thread
     * @return An object that implements the CommunicationLayer interface
     */
    public CommunicationLayer getCommunicationLayer(CommunicationStrategy strategy,
                                                    CommunicationPointHandler handler,
                                                    CommunicationPointConnection commPointConn)
                                                        throws CommunicationLayerCreationException;
}
