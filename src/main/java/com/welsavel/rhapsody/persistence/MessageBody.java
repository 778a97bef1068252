/*
 * Contract for a message's body content: its size, a parsed view, reading as a stream or in
 * chunks, chunked writing, and serialisation through DataInput and DataOutput. Failures on the
 * read side surface as MessageNotReadableException and on the write side as
 * MessageNotWritableException. Both are unchecked, so callers are not forced to handle them.
 * Several operations may also be interrupted.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.mapper.MessageContent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

public interface MessageBody {

	public abstract MessageBody newBody();

	public abstract long bodySize();

	public abstract MessageContent getParsedBody(Message message);

	public abstract InputStream getAsStream()
		throws MessageNotReadableException, InterruptedException;

	public abstract int read(Message message, byte b[], int off, int len)
		throws MessageNotReadableException, InterruptedException;

	public abstract void finishRead(Message message);

	public abstract void write(byte b[], int off, int len)
		throws MessageNotWritableException;

	public abstract void finishWrite();

	public abstract boolean isWritable();

	public abstract void read(DataInput din)
		throws IOException, MessageNotWritableException, InterruptedException;

	public abstract void write(DataOutput dout)
		throws IOException, MessageNotReadableException, InterruptedException;
}
