package com.welsavel.rhapsody.commpoint;

/**
 * Knows which connections of a communication point are open.
 */
public interface ConnectionHolder {
    boolean isValidConnection(String connectionId);
}
