package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

public class MinimalUptimeConnection implements CommunicationPointConnection {
    /**
     * This new connection wraps the specified connection.
     * 
     * @param connection underlying connection
     * @param keepOpen <code>true</code> if connection is to be kept open between send messages
     */
    public MinimalUptimeConnection(CommunicationPointConnection connection, boolean keepOpen) {
        this(connection, true, keepOpen);
    }

    public MinimalUptimeConnection(CommunicationPointConnection connection, boolean deferConnect, boolean keepOpen) {
        if (connection == null) {
            throw new NullPointerException(decodeString(""));
        }
        this.deferConnect = deferConnect;
        this.delegate = connection;
        this.keepOpen = keepOpen;
    }
    
    public void cleanup() {
        this.delegate.cleanup();
    }

    protected void doDropConnection() {
        synchronized (this.lock) {
            this.usageCount--;
            if (this.usageCount == 0) {
                this.delegate.dropConnection();
                dropConnection();
            }
        }
    }

    protected void doReconnect() throws ConnectionException {
        synchronized (this.lock) {
            if (this.usageCount == 0) {
                this.delegate.reconnect();
            }
            this.usageCount++;
        }
    }

    public void dropConnection() {
        this.state = 1;
    }

    public boolean equals(Object obj) {
        return this.delegate.equals(obj);
    }

    public void finishComms() {
        this.delegate.finishComms();
        this.state = 3;
    }

    public void finishSend() {
        if (!this.deferConnect) {
            this.delegate.finishSend();
            doDropConnection();
        }
    }

    protected CommunicationPointConnection getDelegate() {
        return this.delegate;
    }

    public String getID() {
        return this.delegate.getID();
    }

    public int getState() {
        return this.state;
    }

    public int hashCode() {
        return this.delegate.hashCode();
    }

    public void initSend() throws ConnectionException {
        if (!this.deferConnect) {
            doReconnect();
            this.delegate.initSend();
        }
    }

    public void messageProcessed(boolean success) throws ConnectionException, MessageProcessedFailedException {
        try {
            this.delegate.messageProcessed(success);
        } finally {
            doDropConnection();
        }
    }

    public boolean receiveMessage(Message message) throws ConnectionException {
        boolean received = false;
        doReconnect();
        try {
            received = this.delegate.receiveMessage(message);
        } finally {
            if (!received) {
                doDropConnection();
            }
        }
        return received;
    }

    public void reconnect() {
        this.state = 0;
    }

    public void sendMessage(Message message) throws ConnectionException, SendMessageFailedException {
        doReconnect();
        try {
            this.delegate.sendMessage(message);
        } finally {
            if (!this.keepOpen) {
                doDropConnection();
            }
        }

    }

    public String toString() {
        return this.delegate.toString();
    }
    
    /** The connected state of the connection. */
    private int state;
    
    /** Number of outstanding reconnects; the delegate is dropped when it falls back to zero. */
    private int usageCount;

    /** Guards usageCount. */
    private final Object lock = new Object(); // Not null
    
    /** The underlying connection to the remote party. */
    private final CommunicationPointConnection delegate;

    /** whether initSend and finishSend leave the underlying connection untouched. */
    private final boolean deferConnect;

    /** whether to keep open after sending a message, or drop the connection every message. */
    private boolean keepOpen;
    
    /** XORs every character with a repeating five-value key. */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] value = s.toCharArray();
        int i = 0;
        do {
            value[i] ^= (i % 5 == 0 ? 'V'
                    : i % 5 == 1 ? '/' : i % 5 == 2 ? 'M' : i % 5 == 3 ? '*' : ':');
            i++;
        } while (i < value.length);
        return new String(value);
    }
}
