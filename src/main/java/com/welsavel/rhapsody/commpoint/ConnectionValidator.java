/*
 * Reports whether the handler's connections map has a key whose getID() equals the given ID. It
 * returns on the first match and scans every key otherwise. The marker argument is ignored.
 */
package com.welsavel.rhapsody.commpoint;

import java.util.Iterator;

class ConnectionValidator implements ConnectionHolder {

	private final CommunicationPointHandler handler;

	private ConnectionValidator(CommunicationPointHandler handler) {
		this.handler = handler;
	}

	public boolean isValidConnection(String connectionId) {
		for (Iterator it = this.handler.connections.keySet().iterator(); it.hasNext(); ) {
			CommunicationPointConnection connection = (CommunicationPointConnection)it.next();
			if (connection.getID().equals(connectionId)) {
				return true;
			}
		}
		return false;
	}

	ConnectionValidator(CommunicationPointHandler handler, EmptyConnectionMarker marker) {
		this(handler);
	}
}
