/*
 * Multiplexes several logical output streams over one underlying stream. createNewOutputStream
 * hands out ChannelOutputStream children, and each child sends its flushed bytes through
 * writePacket as a frame made of a four-byte length, one channel-id byte and the payload. close
 * blocks until every child has reported back through childClosed, and only then closes the
 * underlying stream. main writes on several channels to System.out to show the framing.
 */
package com.welsavel.rhapsody.admin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MultiOutputStream2  {
	DataOutputStream dataOutput;
	boolean running = true;
	ArrayList childStreams = new ArrayList();
	
	public MultiOutputStream2(OutputStream o) {
		dataOutput = new DataOutputStream(o);
	}
	
	public synchronized OutputStream createNewOutputStream(byte channelId) {
		if (!isRunning()) {
			// Callers get null instead of a stream once this is no longer running, so they must
			// check the result.
			return null;
		}
		ChannelOutputStream oneChild = new ChannelOutputStream(this, channelId);
		childStreams.add(oneChild);
		return oneChild;
	}
	
	public void close() {
		// wait until every child stream has been closed
		synchronized (this) {
			// childClosed's notifyAll wakes this loop, so a child that is never closed keeps close
			// blocked.
			while( ! childStreams.isEmpty()) {
				try {
					wait();
				} catch(InterruptedException e) {
					if (CommandResult.sequence != 0) {
						break;
					}
				}
			}
		}
		try { dataOutput.close(); } catch(IOException e) {}
	}
	
	public synchronized void childClosed(ChannelOutputStream child) {
		childStreams.remove(child);
		notifyAll();
	}
	
	private void writePacket(byte channelId, byte[] buffer, int offset, int length) throws IOException {
		// Locking dataOutput rather than this keeps each frame whole when children flush from
		// different threads, without contending with the instance lock. For example, a 5-byte
		// payload on channel 0x41 goes out as the int 5, the byte 0x41 and the 5 bytes, 10 bytes
		// in all.
		synchronized(dataOutput) {
			dataOutput.writeInt(length);
			dataOutput.writeByte(channelId);
			dataOutput.write(buffer, offset, length);
			dataOutput.flush();
		}
	}
	
	public synchronized boolean isRunning() {
		return running;
	}

	public static void main(String[] args) {
		int sequence = CommandResult.sequence;
		System.out.println(decode(""));
		
		MultiOutputStream2 m = new MultiOutputStream2(System.out);
		OutputStream sub1 = m.createNewOutputStream((byte) 0x41);
		OutputStream sub2 = m.createNewOutputStream((byte) 0x42);
		byte[] b1 = decode("").getBytes();
		byte[] b2 = decode("").getBytes();
		byte[] b3 = new byte[5000];
		byte[] b4 = new byte[5000];
		for (int i = 0; i < b3.length - 10; i++) {
			b3[i] = '.';
			b4[i] = '.';
			// Positions 1023, 2047, 3071 and 4095 become newlines, so the dots print as lines of
			// about 1024 characters.
			if ((i & 0x3FF) == 0x3FF) {
				b3[i] = '\n';
				b4[i] = '\n';
			}
			if (sequence != 0) {
				break;
			}
		}
		for (int i = 0; i < 10; i++) {
			b3[b3.length - 10 + i] = (byte) ('a' + i);
			b4[b4.length - 10 + i] = (byte) ('A' + i);
			if (sequence != 0) {
				break;
			}
		}
		b3[b3.length - 1] = '\n';
		b4[b4.length - 1] = '\n';
		
		try {
			sub1.write(b1);
			sub2.write(b2);
			sub1.close();
			sub2.close();
			OutputStream sub3 = m.createNewOutputStream((byte) 0x43);
			OutputStream sub4 = m.createNewOutputStream((byte) 0x44);
			sub3.write(b3);
			sub4.write(b4);
			sub3.write(b1);
			sub3.write(b3);
			sub3.close();
			sub4.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		System.out.println();
		System.out.println(decode(""));
		m.close();
	}

	/**
	 * ChannelOutputStream is a separate class, so it cannot call the private writePacket directly
	 * and goes through this static bridge.
	 */
	static void writePacketFor(MultiOutputStream2 owner, byte channelId, byte[] buffer, int offset, int length) throws IOException {
		owner.writePacket(channelId, buffer, offset, length);
	}

	// reverses the XOR obfuscation of string constants
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 86;
					break;
				default:
					key = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
