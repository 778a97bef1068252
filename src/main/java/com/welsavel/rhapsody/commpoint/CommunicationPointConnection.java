package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;

/**
 * A connection made by a communication point, over which its communication
 * threads send and receive messages.
 */
public interface CommunicationPointConnection {
    String getID();

    int getState();

    void reconnect() throws ConnectionException;

    void dropConnection();

    void finishComms();

    void cleanup();

    void initSend() throws ConnectionException;

    void finishSend();

    void sendMessage(Message message) throws ConnectionException, SendMessageFailedException, PersistenceException;

    boolean receiveMessage(Message message) throws ConnectionException, PersistenceException;

    void messageProcessed(boolean success) throws ConnectionException, MessageProcessedFailedException;
}
