/*
 * Runs a receive-then-reply loop on one connection. Each received message is routed, persisted and
 * acknowledged, and then the loop waits for one queued message for this connection and sends it
 * back over the same connection. Persistence and acknowledgement are paired, so a message is kept
 * only when the connection accepts it as processed. A recvPhase flag records which half of the
 * cycle was running, so that a failure is reported to the receiving handlers, the sending handlers
 * or both.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionClosedException;
import com.welsavel.rhapsody.commpoint.ConnectionFailedException;
import com.welsavel.rhapsody.commpoint.ConnectionSendTimeoutListener;
import com.welsavel.rhapsody.commpoint.MessageProcessedFailedException;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerCreationException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerFactory;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.queue.MessageQueue;

import java.util.List;

/**
 * A communication strategy that receives messages on a connection and
 * sends queued messages back across the same connection that received them.
 *
 */
class ReceivingCommunicationStrategy extends ReceivingCommunicationThread {

    public static final String RESPONSE_TIMEOUT = "";

    private final MessageQueue messageQueue;
    private final int receiveTimeout;

    public ReceivingCommunicationStrategy(CommunicationPointHandler handler,
                                          CommunicationPointConnection connection,
                                          CommunicationLayerFactory communicationLayerFactory)
        throws CommunicationLayerCreationException {

        super(handler, connection, communicationLayerFactory);
        this.messageQueue = getQueue(handler.getID());

        // Wait limit passed to messageQueue.getMessage when waiting for a reply; it is read from
        // the configuration and defaults to 0.
        receiveTimeout = handler.getConfiguration().getAsInt(decodeString(""), 0);
    }

    public String getTypeName() {
        return decodeString("");
    }

    public void run() {
        boolean recvPhase = true;
        boolean once = OutInCommunicationStrategy.stopAfterFirst;
        // A single empty message is filled by receiveMessage; after a successful receive it is
        // handed on as receivedMessage and replaced by a fresh one, so later receives do not
        // overwrite it.
        Message incomingMessage = getEmptyMessage();

        try {
            while (running()) {
                recvPhase = true;
                if (receiveMessage(incomingMessage)) {
                    Message messagetoSend;
                    Message receivedMessage = incomingMessage;
                    incomingMessage = getEmptyMessage();

                    if (connectionID != null)
                        receivedMessage.setConnectionNode(connectionID);

                    List messagesToSend = getMessagesForRoutes(receivedMessage);

                    try {
                        persistMessages(messagesToSend);
                    } catch (Throwable e) {
                        connection.messageProcessed(false);
                        throw e;
                    }

                    try {
                        connection.messageProcessed(true);
                    } catch (MessageProcessedFailedException e) {
                        unpersistMessages(messagesToSend);
                        continue;
                    } catch (Throwable e) {
                        unpersistMessages(messagesToSend);
                        throw e;
                    }

                    handler.incRecCount();

                    sendMessagesToRoutes(messagesToSend);

                    // From here on, failures count as sending failures.
                    recvPhase = false;
                    messagetoSend = messageQueue.getMessage(connectionID,
                                                            receiveTimeout);
                    // No reply arrived within the wait; if the connection reports a send timeout,
                    // ConnectionClosedException ends run quietly through its empty handler.
                    if (messagetoSend == null) {

                        if (connection instanceof ConnectionSendTimeoutListener) {
                            boolean timeoutSignaled =
                                        ((ConnectionSendTimeoutListener) connection)
                                            .sendTimeoutOccured();

                            if (timeoutSignaled)
                                throw new ConnectionClosedException();
                        }
                    } else {
                        try {
                            if (connection.getState() == 1)
                                connection.reconnect();
                            connection.initSend();
                            try {
                                sendMessage(messagetoSend);
                            } finally {
                                messagetoSend.finishRead();
                            }
                            connection.finishSend();
                            messagetoSend.reset();
                            handler.communicationSucceeded();
                        } catch (SendMessageFailedException e) {
                            sendMessageToErrorQueue(messagetoSend, e);
                            continue;
                        } catch (Throwable t) {
                            messageQueue.addMessage(messagetoSend);
                            throw t;
                        }
                    }
                    getThrottle().throttle();
                    // With stopAfterFirst set, run ends after one full receive and reply cycle.
                    if (once) return;
                }
            }
        } catch (ConnectionFailedException e) {
            // Normally a receive-phase failure is reported only to the receiving handler; with
            // stopAfterFirst set it is reported to both handlers, while a send-phase failure
            // always goes only to the sending handler.
            if (recvPhase) {
                handleReceivingConnectionFailure(e);
                if (!once) return;
            }
            handleSendingConnectionFailure(e);
        } catch (ConnectionClosedException e) {
        } catch (Throwable e) {
            if (recvPhase) {
                handleReceivingFatalError(e);
                if (!once) return;
            }
            handleSendingFatalError(e);
        }
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String inStr) {
        char[] val = inStr.toCharArray();
        // Each character is XORed with KEYS cycled by index, so index 5 uses KEYS[0]; applying the
        // same operation twice restores the input.
        for( int i = 0, len = val.length; i < len; i++ )
          val[i] ^= KEYS[i % KEYS.length];
        return new String( val );
    }

    private static final int[] KEYS = {
                36, 48, 66, 126, 72
        };

}
