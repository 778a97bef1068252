/*
 * A byte-level connection contract covering lifecycle, writing and flushing, reading, and
 * timeouts. ProtocolTransportCommunicationPoint sets the timeout on it and may wrap it for
 * logging. That logging wrapper treats a negative read() result, or a non-positive array read
 * result, as nothing read.
 */
package com.welsavel.rhapsody.commpoint;

public interface TransportConnection {

	String getID();
	int getState();
	void reconnect() throws ConnectionException;
	void dropConnection();
	void finishComms();
	void cleanup();

	void write(int data) throws ConnectionException;
	void write(byte[] data) throws ConnectionException;
	void write(byte[] data, int start, int count) throws ConnectionException;
	void flush() throws ConnectionException;

	int available() throws ConnectionException;
	int read() throws ConnectionException;
	int read(byte[] data) throws ConnectionException;
	int read(byte[] data, int start, int count) throws ConnectionException;
	void setTimeout(long timeout) throws ConnectionException;
}
