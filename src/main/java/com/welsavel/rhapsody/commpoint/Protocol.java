package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;

/**
 * <p>
 * Implementations of this interface are the embodiment of a protocol kind which
 * is used to exchange messages with a remote party.
 * </p>
 * 
 * <p>
 * Protocol implementations are obtained from a {@link ProtocolFactory}. A
 * protocol is first initialised with a {@link TransportConnection} to the
 * remote party; after that, calls to {@link #sendMessage(Message)} and/or
 * {@link #receiveMessage(Message)} can be made.
 * </p>
 */
public interface Protocol {

    /**
     * Initialises the protocol with a connection to a remote party. This allows
     * the protocol to be used for message transmission.
     * 
     * @param connection the connection to the remote party
     * @throws ConnectionException if an error occurs establishing the connection
     */
    void initialise(TransportConnection connection) throws ConnectionException;

    /**
     * @param ok <code>true</code> if the message was processed (successfully delivered) by
     * the receiver.
     * 
     * @see CommunicationPointConnection#messageProcessed(boolean)
     */
    void messageProcessed(boolean ok) throws ConnectionException;

    /**
     * Receives data from the remote party into the given message.
     * 
     * @param mtr the message to fill
     * @return <code>true</code> if the message was received, <code>false</code> otherwise
     */
    boolean receiveMessage(Message mtr) throws ConnectionException, PersistenceException;

    void initSend() throws ConnectionException;

    /**
     * Sends the data for a message through the underlying connection.
     * 
     * @param mtr message to be sent
     * @throws SendMessageFailedException if delivery fails
     */
    void sendMessage(Message mtr) throws ConnectionException, SendMessageFailedException, PersistenceException;

    void finishSend();

    /**
     * Instruct the protocol to cancel all current message exchanges with the
     * remote party.
     */
    void shutdown();

    /**
     * Cleanup the resources associated with this protocol instance.
     */
    void cleanup();

}
