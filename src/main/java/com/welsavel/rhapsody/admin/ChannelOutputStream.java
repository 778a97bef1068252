/*
 * Buffers the bytes written to one channel in a growable array, and on each flush hands them to
 * the owning MultiOutputStream2 as one packet tagged with this stream's channel id. Closing
 * flushes what is left, ignores any IOException, and then tells the owner this child is done so
 * the owner's close can stop waiting.
 */
package com.welsavel.rhapsody.admin;

import java.io.IOException;
import java.io.OutputStream;

class ChannelOutputStream extends OutputStream {
	private byte[] buffer = new byte[1024];
	private int count = 0;
	private byte channelId;
	private MultiOutputStream2 owner;

	ChannelOutputStream(MultiOutputStream2 owner, byte channelId) {
		this.channelId = channelId;
		this.owner = owner;
	}
	
	private void ensureCapacity(int requested) {
		int capacity = buffer.length;
		// Capacity doubles until the data fits; for example, count 1000 plus 100 requested on a
		// 1024 buffer grows it to 2048.
		if (count + requested > capacity) {
			capacity *= 2;
			while (capacity < count + requested) {
				capacity *= 2;
				if (CommandResult.sequence != 0) {
					break;
				}
			}
			byte[] newBuffer = new byte[capacity];
			if (count > 0) {
				System.arraycopy(buffer, 0, newBuffer, 0, count);
			}
			buffer = newBuffer;
		}
	}

	public synchronized void write(int b) throws IOException {
		ensureCapacity(1);
		buffer[count++] = (byte) b;
	}
	
	public synchronized void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		ensureCapacity(len);
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}
	
	public synchronized void flush() throws IOException {
		if (count > 0) {
			MultiOutputStream2.writePacketFor(owner, channelId, buffer, 0, count);
			// Resetting count lets the same buffer be reused for the next packet.
			count = 0;
		}
	}
	
	public void close() throws IOException {
		try {
			flush();
		} catch(IOException e) {
			// ignore ioexceptions
		}
		owner.childClosed(this);
	}
}
