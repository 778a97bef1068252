/*
 * Adds the polling methods by casting the inherited connection field back to
 * PollingInputConnection. Both constructors accept only that type, so the cast holds unless the
 * package-visible field is reassigned.
 */
package com.welsavel.rhapsody.commpoint;

public class SimplePollingConnectionWrapper extends SimpleConnectionWrapper implements PollingInputConnection {

	public SimplePollingConnectionWrapper(PollingInputConnection connection) {
		super(connection);
	}

	public SimplePollingConnectionWrapper(PollingInputConnection connection, String connectionId) {
		super(connection, connectionId);
	}

	public boolean isInputAvailable() throws ConnectionFailedException {
		return ((PollingInputConnection)connection).isInputAvailable();
	}

	public int getRefreshDelay() {
		return ((PollingInputConnection)connection).getRefreshDelay();
	}
}
