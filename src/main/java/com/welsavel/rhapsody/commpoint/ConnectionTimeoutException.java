package com.welsavel.rhapsody.commpoint;

public class ConnectionTimeoutException extends ConnectionException {

    public ConnectionTimeoutException() {
    }

    public ConnectionTimeoutException(String message) {
        super(message);
    }
}
