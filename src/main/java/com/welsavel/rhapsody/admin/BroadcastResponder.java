package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.WelsavelMessagingEngine;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Iterator;

class BroadcastResponder extends Thread {
	private final AdministrationManager manager;
	
	BroadcastResponder(AdministrationManager manager, String name) {
		super(name);
		this.manager = manager;
	}

	public void run() {
		final int sequence = CommandResult.sequence;

		try {
			String commandList = "";
			for (Iterator i = manager.commandSources.iterator(); i.hasNext();) {
				commandList += "" + ((CommandSource) i.next()).getConfig();
				if (sequence != 0)
					break;
			}

			String reply = WelsavelMessagingEngine.getFullVersionString() + commandList;
			byte[] returnData = decode("").length() == 0 ? reply.getBytes() : reply.getBytes(decode(""));

			// Create a buffer to read datagrams into. If a
			// packet is larger than this buffer, the
			// excess will simply be discarded!
			byte[] buffer = new byte[128];
			// Create a packet to receive data into the buffer
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			// Keep answering pings while the manager is started
			while (manager.isStarted()) {
				DatagramSocket socket = new DatagramSocket(manager.broadcastPort);
				try {
					socket.setSoTimeout(2000);

					while (manager.isStarted()) {
						// Wait for a ping
						try {
							socket.receive(packet);

							InetAddress replyAddress = packet.getAddress();

							// The first four bytes of the ping carry the port to answer to
							int returnPort = ((buffer[0] & 0xFF) << 24)
									| ((buffer[1] & 0xFF) << 16)
									| ((buffer[2] & 0xFF) << 8)
									| (buffer[3] & 0xFF);

							this.manager.logDebug(decode("") + replyAddress
									+ decode("") + returnPort);
							DatagramPacket confirmationPacket = new DatagramPacket(
									returnData, returnData.length, replyAddress,
									returnPort);
							socket.send(confirmationPacket);

						} catch (InterruptedIOException e) {
							// Socket timed out; re-check the started flag
							if (sequence != 0)
								break;
						}
					}
				} catch (SocketException e) {
					socket.close();
				} catch (Exception e) {
					manager.logError(decode(""), e);
					socket.close();
					if (sequence != 0)
						return;
				}
			}
		} catch (UnsupportedEncodingException e) {
			manager.logError(decode(""), e);
		} catch (Exception e) {
			manager.logError(decode(""), e);
		}
	}

	// reverses the XOR obfuscation of string constants
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 46;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
