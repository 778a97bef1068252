/*
 * A ConnectionException subtype whose three constructors pass an optional message and cause
 * straight to ConnectionException.
 */
package com.welsavel.rhapsody.commpoint;

public class ConnectionFailedException extends ConnectionException {

    public ConnectionFailedException() {
    }

    public ConnectionFailedException(String message) {
        super(message);
    }

    public ConnectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
