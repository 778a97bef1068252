/*
 * Holds a message's root message ID; copy makes a new holder that refers to the same String.
 */
package com.welsavel.rhapsody.persistence;

public class MessagePersistInfo {

	public String rootMessageID;

	public MessagePersistInfo() {
	}

	public MessagePersistInfo copy() {
		MessagePersistInfo mpi = new MessagePersistInfo();
		mpi.rootMessageID = rootMessageID;
		return mpi;
	}
}
