package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

/**
 * <p>
 * This class wraps a {@link CommunicationPointConnection} to ensure that
 * each message creates a new connection. Thus the connection is only used
 * to process one message in its lifetime.
 * </p>
 */
public class OneConnectionPerMessageConnection implements CommunicationPointConnection {

    /**
     * Creates a connection which wraps the specified underlying connection.
     * 
     * @param delegate connection implementation for the underlying connection
     * @throws NullPointerException if delegate is null
     */
    public OneConnectionPerMessageConnection(CommunicationPointConnection delegate) {
        this.delegate = delegate;
        if (this.delegate == null) {
            throw new NullPointerException(decodeString(""));
        }
    }

    public void sendMessage(Message message) throws ConnectionException, SendMessageFailedException {
        this.delegate.reconnect();
        try {
            this.delegate.sendMessage(message);
        } finally {
            this.delegate.dropConnection();
        }
    }

    public boolean receiveMessage(Message message) throws ConnectionException {
        boolean messageProcessed = false;
        this.delegate.reconnect();
        try {
            messageProcessed = this.delegate.receiveMessage(message);
        } finally {
            if (!messageProcessed) {
                this.delegate.dropConnection();
            }
        }
        return messageProcessed;
    }

    /**
     * Calls {@link CommunicationPointConnection#messageProcessed(boolean)} on the wrapped connection
     * then calls {@link CommunicationPointConnection#dropConnection()} on the underlying connection.
     */
    public void messageProcessed(boolean ok) throws ConnectionException, MessageProcessedFailedException {
        try {
            this.delegate.messageProcessed(ok);
        } finally {
            this.delegate.dropConnection();
        }
    }

    /**
     * Calls {@link CommunicationPointConnection#finishComms()} on the wrapped connection.
     */
    public void finishComms() {
        this.delegate.finishComms();
        this.state = 3;
    }

    public void initSend() throws ConnectionException {
        // no-op
    }

    public void finishSend() {
        // no-op
    }

    public int getState() {
        return this.state;
    }

    public void reconnect() {
        this.state = 0;
    }

    public void dropConnection() {
        this.state = 1;
    }

    public void cleanup() {
        this.delegate.cleanup();
    }
    
    /**
     * Returns the id of delegate.
     */
    public String getID() {
        return this.delegate.getID();
    }

    public boolean equals(Object obj) {
        return this.delegate.equals(obj);
    }

    public int hashCode() {
        return this.delegate.hashCode();
    }

    public String toString() {
        return this.delegate.toString();
    }

    /** The connected state of the connection. */
    private int state;

    /** The underlying connection to the remote party. */
    private final CommunicationPointConnection delegate;

    /** XORs every character with a repeating five-value key. */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] value = s.toCharArray();
        int i = 0;
        do {
            value[i] ^= (i % 5 == 0 ? 'h'
                    : i % 5 == 1 ? 'k' : i % 5 == 2 ? 0x1C : i % 5 == 3 ? ')' : '\"');
            i++;
        } while (i < value.length);
        return new String(value);
    }

}
