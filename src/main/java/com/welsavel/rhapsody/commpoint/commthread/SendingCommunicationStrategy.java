/*
 * Takes messages queued for this connection and sends them one at a time, keeping a send open
 * across consecutive messages: initSend is called for the first message, and finishSend is called
 * only once the queue is found empty. Output is paced by a throttle that is either shared through
 * the handler or private to this strategy. When the handler kind is 2 or 4 and the idle timeout is
 * positive, the strategy registers itself with the handler so that checkIdle can drop the
 * connection after a quiet spell, and cleanup unregisters it under the same condition.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionClosedException;
import com.welsavel.rhapsody.commpoint.ConnectionException;
import com.welsavel.rhapsody.commpoint.ConnectionFailedException;
import com.welsavel.rhapsody.commpoint.ConnectionSendTimeoutListener;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerCreationException;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.CommunicationLayerFactory;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.LayerProcessingException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.queue.MessageQueue;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.Throttle;

class SendingCommunicationStrategy extends
                                   AbstractCommunicationThread
                                implements IdlingCommunicationStrategy {

    private final MessageQueue messageQueue;

    private final int idleTimeout;

    /**
     * True between a call to connection.initSend and the matching finishSend.
     */
    private boolean sendOpen;

    /**
     * Millisecond time at which the last message was taken from the queue, compared against
     * idleTimeout by isDisconnectable.
     */
    private long lastSendTime = System.currentTimeMillis();

    private final Throttle throttle;

    protected MessageQueue getQueue() {
        return messageQueue;
    }

    protected Throttle getThrottle() {
        return throttle;
    }

    public void cleanup() {
        if (isIdlingKind(handler.getKind()) && isIdleable())
            handler.removeIdlingCommunicationStrategy(this);
    }

    public SendingCommunicationStrategy(CommunicationPointHandler handler,
                                        CommunicationPointConnection connection,
                                        CommunicationLayerFactory communicationLayerFactory)
        throws CommunicationLayerCreationException {

        super(handler, connection, communicationLayerFactory);
        this.messageQueue = getQueue(handler.getID());

        Configuration config = handler.getConfiguration();
        int outThrottle = config.getAsInt(decodeString(""), -1);
        int outSleep = config.getAsInt(decodeString(""), 0);
        // A configured value of 1 selects the handler's shared output throttle; any other value
        // builds a private Throttle from the same limit (default -1) and sleep (default 0).
        if (config.getAsInt(decodeString(""), 0) == 1)
            throttle =
                    handler.getSharedOutputThrottle(handler, outThrottle, outSleep);
        else
            throttle = new Throttle(outThrottle, outSleep, true);
        idleTimeout = config.getAsInt(decodeString(""), 0);
                
        if (isIdlingKind(handler.getKind()) && isIdleable()) {
            handler.addIdlingCommunicationStrategy(this);
        }

    }

    public String getTypeName() {
        return decodeString("");
    }

    public boolean isIdleable() {
        return idleTimeout > 0;
    }

    /**
     * Drops the connection only while its state is 0 and no message has been taken for longer than
     * idleTimeout.
     */
    public void checkIdle() {
        if (isIdleable() && connection.getState() == 0 && isDisconnectable())
            connection.dropConnection();
    }

    private boolean isIdlingKind(int kind) {
        return kind == 2
                                  || kind == 4;
    }

    protected int getIdleTimeout() {
        return idleTimeout;
    }

    protected boolean isDisconnectable() {
        // For example, with lastSendTime 1000 and idleTimeout 500, this is true from time 1501 on.
        return lastSendTime + idleTimeout < System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            while (running()) {
                sendNextMessage();
                getThrottle().throttle();
                // With stopAfterFirst set, run returns after one send attempt;
                // ConnectionClosedException and InterruptedException end the loop without any
                // reporting.
                if (OutInCommunicationStrategy.stopAfterFirst)
                    return;
            }
        } catch (ConnectionFailedException e) {
            handleSendingConnectionFailure(e);
        } catch (ConnectionClosedException e) {
        } catch (InterruptedException e) {
        } catch (Throwable e) {
            handleSendingFatalError(e);
        }
    }

    private void sendNextMessage() throws ConnectionException,
                                  DBClosedException, LayerProcessingException,
                                  InterruptedException {
        Message messagetoSend = null;
        boolean messageWasSent = false;

        // While a send is open, the queue is polled without waiting; an empty queue closes the
        // send before falling back to getMessage.
        if (sendOpen) {
            messagetoSend = messageQueue.getMessageNoWait(connectionID);

            if (messagetoSend == null) {
                sendOpen = false;
                connection.finishSend();
            }
        }

        if (null == messagetoSend) {
            messagetoSend = messageQueue.getMessage(connectionID);
        }

        if (messagetoSend == null) {

            // Nothing to send; a connection that reports a send timeout ends run through
            // ConnectionClosedException.
            if (connection instanceof ConnectionSendTimeoutListener) {
                boolean timeoutSignaled =
                            ((ConnectionSendTimeoutListener) connection)
                                .sendTimeoutOccured();

                if (timeoutSignaled)
                    throw new ConnectionClosedException();
            }
        } else {
            lastSendTime = System.currentTimeMillis();

            try {
                if (connection.getState() == 1)
                    connection.reconnect();
                // initSend is skipped while a send is already open, so consecutive messages share
                // one send until the queue empties.
                if (!sendOpen) {
                    connection.initSend();
                    sendOpen = true;
                }
                try {
                    sendMessage(messagetoSend);
                } finally {
                    messagetoSend.finishRead();
                }
                messagetoSend.reset();
                handler.communicationSucceeded();
                messageWasSent = true;
            } catch (SendMessageFailedException e) {
                sendMessageToErrorQueue(messagetoSend, e);
                messageWasSent = true;
            } finally {
                // messageWasSent stays false only when an exception other than
                // SendMessageFailedException escapes, so the message is put back on the queue
                // before that exception reaches run.
                if (!messageWasSent)
                    messageQueue.addMessage(messagetoSend);
            }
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
                6, 25, 7, 103, 12
        };

}
