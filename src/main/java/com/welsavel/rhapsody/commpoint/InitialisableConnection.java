package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

/**
 * A connection (or protocol) that is set up from the first message sent over it.
 */
public interface InitialisableConnection {
    void initialiseConnection(Message message) throws ConnectionException;
}
