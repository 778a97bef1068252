package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

/**
 * Transport provides the ability to create new transport-specific
 * connections.
 */
public interface Transport {
	void setLogger(Logger logger);
	void configure(Configuration config) throws CommunicationPointException;
	String[] getPropertyList();

	TransportConnection getConnection() throws ConnectionFailedException;
	void shutdown();
	void cleanup();
}
