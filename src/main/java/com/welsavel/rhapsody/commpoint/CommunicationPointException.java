package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class CommunicationPointException extends RhapsodyException {

    // read by the comm point classes as a loop flag
    public static boolean stopAfterFirst;

    public CommunicationPointException(String message) {
        super(message);
    }

    public CommunicationPointException(String message, Throwable cause) {
        super(message, cause);
    }
}
