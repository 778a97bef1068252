/*
 * Exception for communication point configuration failures, carrying a message and the underlying
 * cause.
 */
package com.welsavel.rhapsody.commpoint;

public class CommunicationPointConfigurationException extends CommunicationPointException {

    public CommunicationPointConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
