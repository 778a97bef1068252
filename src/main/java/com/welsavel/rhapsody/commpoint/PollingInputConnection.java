package com.welsavel.rhapsody.commpoint;

/**
 * <p>
 * This interface allows callers to verify if any data is available from the
 * input source.
 * </p>
 * <p>
 * The {@link #getRefreshDelay()} method is used to determine how often the
 * connection is polled.
 * </p>
 */
public interface PollingInputConnection extends CommunicationPointConnection {

    /**
     * Determine whether there is any input data available on this connection.
     * 
     * @return <code>true</code> if there is any input available, <code>false</code> otherwise
     * 
     * @throws ConnectionFailedException if we are unable to determine whether there
     * is any inbound data available.
     */
    boolean isInputAvailable() throws ConnectionFailedException;

    /**
     * Determine the time between polls.
     * 
     * @return value signifying the refresh/polling period in milliseconds.
     */
    int getRefreshDelay();

}
