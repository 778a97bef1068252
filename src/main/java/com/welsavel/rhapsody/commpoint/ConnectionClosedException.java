package com.welsavel.rhapsody.commpoint;

public class ConnectionClosedException extends ConnectionException {

    public ConnectionClosedException() {
    }

    public ConnectionClosedException(String message) {
        super(message);
    }
}
