/*
 * Presents another CommunicationPointConnection under its own ID. Most calls go straight to the
 * wrapped connection. Two exceptions: getID returns the wrapper's connectionId, and initSend and
 * finishSend do nothing, so the wrapped connection's versions of those two are never reached
 * through the wrapper.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;

public class SimpleConnectionWrapper implements CommunicationPointConnection {

	CommunicationPointConnection connection = null;

	String connectionId = null;

	public SimpleConnectionWrapper(CommunicationPointConnection connection) {
		this.connection = connection;
	}

	public SimpleConnectionWrapper(CommunicationPointConnection connection, String connectionId) {
		this.connection = connection;
		this.connectionId = connectionId;
	}

	public String getID() {
		// This is the wrapper's own ID, which stays null when the one-argument constructor was
		// used; the wrapped connection's ID is not consulted.
		return connectionId;
	}

	public void dropConnection() {
		connection.dropConnection();
	}

	public void reconnect() throws ConnectionException {
		connection.reconnect();
	}

	public int getState() {
		return connection.getState();
	}

	public void cleanup() {
		connection.cleanup();
	}

	public void finishComms() {
		connection.finishComms();
	}

	/**
	 * This is an empty body; the wrapped connection's initSend is not called.
	 */
	public void initSend() throws ConnectionException {
	}

	public void finishSend() {
	}

	public void sendMessage(Message message) throws ConnectionException, SendMessageFailedException, PersistenceException {
		connection.sendMessage(message);
	}

	public boolean receiveMessage(Message message) throws ConnectionException, PersistenceException {
		return connection.receiveMessage(message);
	}

	public void messageProcessed(boolean success) throws ConnectionException, MessageProcessedFailedException {
		connection.messageProcessed(success);
	}
}
