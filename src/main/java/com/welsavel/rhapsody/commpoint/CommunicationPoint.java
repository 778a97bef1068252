package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

/**
 * A communication point type: configured, started and stopped by its
 * CommunicationPointHandler, it makes the connections that messages go
 * in and out through.
 */
public interface CommunicationPoint {
    int getImplementationKind();

    String[] getPropertyList();

    void setLogger(Logger logger);

    void configure(Configuration config) throws CommunicationPointException;

    CommunicationPointConnection getConnection() throws ConnectionException;

    void shutdown();

    void cleanup();
}
