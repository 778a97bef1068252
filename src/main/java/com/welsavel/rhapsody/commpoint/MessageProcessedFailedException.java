/*
 * Subclass of CommunicationPointException that only forwards a message, and optionally a cause, to
 * its parent.
 */
package com.welsavel.rhapsody.commpoint;

public class MessageProcessedFailedException extends CommunicationPointException {

    public MessageProcessedFailedException(String message) {
        super(message);
    }

    public MessageProcessedFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
