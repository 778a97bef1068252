package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.commpoint.ConnectionException;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.persistence.Message;

/**
 * This interface provides the methods used to interact with a communication
 * stack. A communication stack provides the services required by
 * communication strategies to perform their send and receive operations.
 */
public interface CommunicationLayer
{
    /**
     * Sends a message.
     *
     * @throws ConnectionException If there is an error establishing a connection for the message
     * @throws SendMessageFailedException If the send fails in some way related to the message itself
     * @throws LayerProcessingException If there is an error processing the send request
     */
    void send(Message message) throws ConnectionException,
                                      SendMessageFailedException,
                                      LayerProcessingException,
                                      InterruptedException;
    
    /**
     * Stores a received message in the given Message holder.
     *
     * @return true if a message was stored in the received parameter
     * @throws ConnectionException If there is an error establishing a connection for the message
     * @throws LayerProcessingException If there is an error processing the receive request
     */
    boolean receive(Message received) throws ConnectionException,
                                             InterruptedException,
                                             LayerProcessingException;

    public String getName();
}
