/*
 * A ConnectionException subtype whose only constructor leaves the message null.
 */
package com.welsavel.rhapsody.commpoint;

public class ConnectionClosedException extends ConnectionException {

    public ConnectionClosedException() {
    }
}
