package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

/**
 * <p>
 * Provides a means of obtaining {@link Protocol} implementations for use.
 * </p>
 * <p>
 * This factory encapsulates the protocol instantiation within its
 * {@link #getProtocol()} method.
 * </p>
 */
public interface ProtocolFactory {

    /**
     * Passes the logger to be used within the instantiated protocol.
     * 
     * @param logger the baseline logger to use
     */
    void setLogger(Logger logger);

    /**
     * Returns the implemented kind of Protocol.
     */
    int getImplementationKind();

    String[] getPropertyList();

    void configure(Configuration properties) throws CommunicationPointException;

    /**
     * Obtain a {@link Protocol} implementation for use.
     * 
     * @return the new protocol implementation
     */
    Protocol getProtocol();

}
