/*
 * Base connection exception: a CommunicationPointException with an optional message and cause.
 */
package com.welsavel.rhapsody.commpoint;

public class ConnectionException extends CommunicationPointException {

    public ConnectionException() {
        // The cast picks the String constructor, which leaves the message null.
        super((String) null);
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
