/*
 * Communication point exception built from a message only, with no cause.
 */
package com.welsavel.rhapsody.commpoint;

public class CommunicationPointNotStoppedException extends CommunicationPointException {

    public CommunicationPointNotStoppedException(String message) {
        super(message);
    }
}
