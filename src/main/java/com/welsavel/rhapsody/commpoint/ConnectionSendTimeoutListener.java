package com.welsavel.rhapsody.commpoint;

/**
 * A connection that tells its sending thread when it has waited too long for
 * a message to send and is to be closed.
 */
public interface ConnectionSendTimeoutListener {
    boolean sendTimeoutOccured();
}
