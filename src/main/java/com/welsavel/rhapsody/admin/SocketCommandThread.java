/*
 * Serves one administration connection on a pooled thread. Once setSocket has been called, run
 * wraps the socket output in a MultiOutputStream2 and sends a challenge. It then reads up to three
 * user and hash pairs, and after a successful login loops reading tagged commands and writing
 * tagged results on the RESULT channel. The same shared output also carries LOG sub-streams handed
 * out by getLogOutputStream and an optional EVENT stream fed by receiveEvent. The running flag and
 * the output stream are guarded by this object's monitor. When the loop ends for any reason, every
 * stream and the socket are closed and the thread is returned to masterSocket.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.WelsavelMessagingEngine;
import com.welsavel.rhapsody.admin.exception.LogOutputStreamNotReadyException;
import com.welsavel.rhapsody.event.SMEEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Random;

/**
 * A socket based worker thread for processing commands from the AdminSocketServer.
 * 
 */

final class SocketCommandThread extends Thread implements CommandSource {

	/**
	 * Upper bound for one BYTES_TYPE parameter, 10 * 1024 * 1024 = 10,485,760 bytes; readCommand
	 * returns null for a larger or negative length, and run then ends the session.
	 */
	static final int MAX_PARAM_BYTES = 10 * 1024 * 1024;
	/**
	 * Number of user and hash pairs authenticateSession reads before giving up and returning null.
	 */
	static final int MAX_AUTH_ATTEMPTS = 3;
	/**
	 * failedAttempts must exceed this value, so the 21st consecutive FAIL_INVALID result closes
	 * the session.
	 */
	static final int MAX_FAILED_COMMANDS = 20;
	static final int BUFFER_SIZE = 1024;
	
	static final String EMPTY = "";
	
	// Data type identifiers used on the command and result streams
	
	static final byte NULL_TYPE = 0;
	/**
	 * Every value on the wire is preceded by one of these tag bytes; readCommand accepts NULL,
	 * STRING, BYTES, MESSAGE and END, while run writes NULL, STRING, BYTES, MESSAGE and MESSAGES.
	 */
	static final byte STRING_TYPE = 1;
	static final byte BYTES_TYPE = 2;
	/**
	 * Marks the end of a command's parameter list.
	 */
	static final byte END_TYPE = 3;
	static final byte MESSAGE_TYPE = 4;
	/**
	 * Written with an int count followed by that many messages.
	 */
	static final byte MESSAGES_TYPE = 5;
	
	// Channel identifiers
	
	static final byte LOG_CHANNEL = 76; // L
	/**
	 * Each of these tags a sub-stream created from the shared MultiOutputStream2, so log, event
	 * and result data share one socket.
	 */
	static final byte COMMAND_CHANNEL = 67; // C
	static final byte EVENT_CHANNEL = 69; // E
	static final byte RESULT_CHANNEL = 82; // R
	
	// Instance variables -----------------------------------------------------
	
	AdministrationManager administrationManager = AdministrationManager.getInstance();
	/**
	 * Supplies the help text and receives this thread back through socketCommandThreadAvailable
	 * when run finishes.
	 */
	MasterSocket masterSocket = null;
	Socket socket = null;
	/**
	 * Peer address text set by setSocket and cleared in run's cleanup.
	 */
	String location = null;
	/**
	 * Created at the start of run under the lock; getLogOutputStream throws until it exists.
	 */
	MultiOutputStream2 outputStream = null;
	/**
	 * Null until a client opens the event channel; re-authentication closes it and sets it back to
	 * null.
	 */
	DataOutputStream eventStream = null;
	boolean running = false;
	/**
	 * Counts consecutive FAIL_INVALID results in the command loop.
	 */
	int failedAttempts = 0;
	/**
	 * Reused for every read: readCommand clears and refills it, so a returned command is only
	 * valid until the next read.
	 */
	ClientCommand command = new ClientCommand();
	Random random = new Random(System.currentTimeMillis());
	
	private Logger logger = null;
	
	// Constructor ------------------------------------------------------------
	
	SocketCommandThread(MasterSocket masterSocket) {
		super(decryptString(""));
		setPriority(Thread.MAX_PRIORITY);
		this.masterSocket = masterSocket;
	}

	// CommandSource implementation -------------------------------------------
	
	public String getLocation() {
		return location;
	}	

	/**
	 * Always reports success without reading the configuration.
	 */
	public boolean initialise(Configuration config) {return true;}
	
	// Public API -------------------------------------------------------------
	
	void setSocket(Socket socket) {
		// Must be called before the thread starts, because run dereferences socket immediately.
		this.socket = socket;
		location = socket.getInetAddress().toString();
	}
	
	public void shutDown() {
		synchronized (this) {
			// Clearing running stops the command loop after the current command, and closing the
			// socket unblocks a pending read with a SocketException, which run treats as a
			// disconnect.
			running = false;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {}
	}
	
	// Generate a new output stream for the administration streams
	
	public synchronized OutputStream getLogOutputStream() throws LogOutputStreamNotReadyException {
		// Each successful call returns a new LOG_CHANNEL sub-stream on the shared output.
		if (outputStream == null) {
			throw new LogOutputStreamNotReadyException();
		} else {
			return outputStream.createNewOutputStream(LOG_CHANNEL);
		}
	}
	
	public void receiveEvent(SMEEvent event) {
		// Events are dropped while no event channel is open, and write errors are ignored.
		if (eventStream != null) {
			try {
				event.printToStream(eventStream);
			} catch (IOException e) {}
		}
	}
	
	public String getHelpString() {
		return masterSocket.getHelpString();
	}
	
	public void run() {
		int before = CommandResult.sequence;
		logDebug(decryptString("") + socket.getInetAddress());
		AdministrationSession session = null;
		PrintStream console = null;
		MessageDataOutputStream resultStream = null;
		DataInputStream inputStream = null;
		try {
			// running and outputStream are set together under the lock so that isRunning and
			// getLogOutputStream see a consistent state.
			synchronized (this) {
				running = true;
				outputStream = 
					new MultiOutputStream2(socket.getOutputStream());
			}
			// Prompts and echoes written to console go to a NullOutputStream and never reach the
			// client.
			console = new PrintStream(new NullOutputStream(null));
			resultStream = new MessageDataOutputStream(
				outputStream.createNewOutputStream(RESULT_CHANNEL)
			);
			inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			failedAttempts = 0;
			// A null session means authentication failed, so the loop is skipped and cleanup runs.
			session = authenticateSession(console, resultStream, inputStream);
			while ((session != null) && isRunning()) {
				console.print(decryptString(""));
				console.flush();
				// readCommand returns null for an oversized byte parameter or more than 1000
				// parameters, and that null is handled like the closing specifier.
				ClientCommand command = readCommand(console, inputStream);
				String specifier = null;
				if (command != null) {
					specifier = command.getSpecifier();
				}
				// Ends the session and leaves the loop, after which the finally block closes the
				// connection.
				if ((specifier == null) || specifier.equalsIgnoreCase(decryptString(""))) {
					administrationManager.endAdministrationSession(session);
					session.invalidate();
					session = null;
					break;
				} else if (specifier.equalsIgnoreCase(decryptString("")) ||
					 specifier.equalsIgnoreCase(decryptString(""))
				) {
					// Ends the current session, closes any event stream and runs a new challenge;
					// if that login fails, session stays null and the loop exits.
					administrationManager.endAdministrationSession(session);
					session.invalidate();
					session = null;
					DataOutputStream outstream = eventStream;
					eventStream = null;
					if (outstream != null) {
						outstream.close();
					}
					session = authenticateSession(console, resultStream, inputStream);
				} else if (specifier.equalsIgnoreCase(decryptString(""))) {
					String description = SocketCommandThread.EMPTY;
					int resultCode = -1;
					try {
						description = decryptString("");
						resultCode = 200;
					} catch (Exception ex) {
						description = decryptString("");
						resultCode = 400;
					}
					// Fixed replies use the same layout: an int code (200 on success, 400 on an
					// exception), a STRING_TYPE tag, then the description.
					resultStream.writeInt(resultCode);
					resultStream.writeByte(STRING_TYPE);
					administrationManager.writeStringToOutput(description, resultStream);
					resultStream.flush();
				} else if (specifier.equalsIgnoreCase(decryptString(""))) {
					String description = SocketCommandThread.EMPTY;
					int resultCode = -1;
					try {
						// Once eventStream is set, receiveEvent starts forwarding events on the
						// EVENT channel.
						eventStream = new DataOutputStream(outputStream.createNewOutputStream(EVENT_CHANNEL));
						description = decryptString("");
						resultCode = 200;
					} catch (Exception ex) {
						description = decryptString("");
						resultCode = 400;
					}
					resultStream.writeInt(resultCode);
					resultStream.writeByte(STRING_TYPE);
					administrationManager.writeStringToOutput(description, resultStream);
					resultStream.flush();
				} else if (specifier.equalsIgnoreCase(decryptString(""))) {
					String description = SocketCommandThread.EMPTY;
					int resultCode = -1;					
					// The cast assumes masterSocket is an AdminSocketServer; a ClassCastException
					// is caught and answered with 400.
					try {
						((AdminSocketServer)masterSocket).countListener.notifyCountsChanged();
						description = decryptString("");
						resultCode = 200;
					} catch (Exception ex) {
						description = decryptString("");
						resultCode = 400;
					}
					resultStream.writeInt(resultCode);
					resultStream.writeByte(STRING_TYPE);
					administrationManager.writeStringToOutput(description, resultStream);
					resultStream.flush();
				} else if (specifier.startsWith(decryptString(""))) {
					String description = SocketCommandThread.EMPTY;
					int resultCode = -1;	
					try {
						// The interval is the text after the first ':'; for example, a specifier
						// ending in ":5000" sets 5000 ms. Without a colon, indexOf gives -1, so
						// the whole specifier is parsed, and a parse failure yields 400.
						int offset = specifier.indexOf(':');
						long timeMs = Long.parseLong(specifier.substring(offset + 1));
						((AdminSocketServer)masterSocket).countListener.setInterval(timeMs);
						description = decryptString("");
						resultCode = 200;
					} catch (Throwable t) {
						description = decryptString("");
						resultCode = 400;
					}
					resultStream.writeInt(resultCode);
					resultStream.writeByte(STRING_TYPE);
					administrationManager.writeStringToOutput(description, resultStream);
					resultStream.flush();
				} else {
					// Execute the administration command and output the result
					CommandResult result = administrationManager.processCommand(command, session);
					resultStream.writeInt(result.getResultCode());
					Object resultObject = result.getResponse();
					if (resultObject == null) {
						resultStream.writeByte(NULL_TYPE);
					} else if (resultObject instanceof byte[]) {
						// Byte arrays are written with an int length prefix.
						resultStream.writeByte(BYTES_TYPE);
						byte[] resultBytes = (byte[])resultObject;
						resultStream.writeInt(resultBytes.length);
						resultStream.write(resultBytes);
					} else if (resultObject instanceof Message) {
						Message message = (Message)resultObject;
						resultStream.writeByte(MESSAGE_TYPE);
						resultStream.writeMessage(message);
					} else if (resultObject instanceof Message[]) {
						Message[] messages = (Message[])resultObject;
						resultStream.writeByte(MESSAGES_TYPE);
						resultStream.writeInt(messages.length);
						for (int i = 0; i < messages.length; i++) {
							resultStream.writeMessage(messages[i]);
						}
					} else {
						// Any other object is encoded to a string with StringUtils.encodeObject.
						String resultString = StringUtils.encodeObject(resultObject);
						resultStream.writeByte(STRING_TYPE);
						administrationManager.writeStringToOutput(resultString, resultStream);
					}
					resultStream.flush();
					
					// Check for failed authentications attempts
					if (result.getResultCode() == CommandResult.FAIL_INVALID) {
						failedAttempts++;
						if (before != 0) {
							failedAttempts = 0;
						}
					} else {
						// Any result other than FAIL_INVALID resets the count, so only consecutive
						// failures count towards the limit.
						failedAttempts = 0;
					}
					
					// If too many failed commands, close the session
					if (failedAttempts > MAX_FAILED_COMMANDS) {
						logWarning(decryptString("") + socket.getInetAddress() + 
							decryptString(""));
						// Setting session to null makes the while condition false, so the
						// connection closes.
						administrationManager.endAdministrationSession(session);
						session.invalidate();
						session = null;
					}
				}
			}
		} catch (EOFException ex) {
			// Client disconnected
			logDebug(decryptString(""));
		} catch (SocketException ex) {
			// Client disconnected
			logDebug(decryptString(""));
		} catch (Throwable ex) {
			// Anything other than EOF or a socket error is logged as an error; either way the
			// finally block cleans up.
			logError(decryptString(""), ex);
		} finally {
			// Cleanup runs under the lock so that getLogOutputStream and isRunning cannot observe
			// a half-closed state.
			synchronized (this) {
				running = false;
				if (socket != null) {
					logInfo(decryptString("") + socket.getInetAddress());
					if (before != 0) {
						logInfo(decryptString(""));
					}
				} else {
					logInfo(decryptString(""));
				}
				try {
					if (socket != null) {
						socket.close();
					}
					socket = null;
					location = null;
				} catch (IOException ex) {}
				if (session != null) {
					administrationManager.endAdministrationSession(session);
					session.invalidate();
					session = null;
				}
				// Calling shutDown again is harmless here because socket is already null.
				shutDown();
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {}
				}
				if (console != null) {
					console.close();
				}
				if (resultStream != null) {
					try {
						resultStream.close();
					} catch (IOException ex) {}
				}
				if (eventStream != null) {
					try {
						eventStream.close();
					} catch (IOException ex) {}
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
			// Called outside the lock and only after every stream is closed, handing this thread
			// back to masterSocket.
			masterSocket.socketCommandThreadAvailable(this);
		}
	}
	
	public synchronized boolean isRunning() {
		return running;
	}
	
	// Private API ------------------------------------------------------------
	
	private AdministrationSession authenticateSession(PrintStream console, DataOutputStream dataStream, DataInputStream inputStream) throws IOException {
		// The challenge is built from a generated challenge string and the engine version string,
		// and is sent with code 0 before any credentials are read; session.authenticate checks the
		// client's hash against it.
		AdministrationSession session = administrationManager.getNewAdministrationSession(this);
		String challenge = AdministrationManager.generateChallengeString() + EMPTY + 
			WelsavelMessagingEngine.getFullVersionString();
		dataStream.writeInt(0);
		dataStream.writeByte(STRING_TYPE);
		administrationManager.writeStringToOutput(challenge, dataStream);
		dataStream.flush();		
		// Each attempt reads a user string and then a hash string; success answers 200 and returns
		// the session, and failure answers 400 and tries again.
		for (int i = 0; i < MAX_AUTH_ATTEMPTS; i++) {
			console.println(decryptString(""));
			console.print(decryptString(""));
			console.flush();
			String user = administrationManager.readStringFromInput(inputStream);
			console.print(user);
			console.println();
			console.print(decryptString(""));
			console.flush();
			String hash = administrationManager.readStringFromInput(inputStream);
			console.println(decryptString(""));
			console.println();
			session.setUser(user);
			if (session.authenticate(challenge, hash)) {
				logDebug(decryptString("") + user + decryptString("") + socket.getInetAddress());
				String description = decryptString("") + user + "\n";
				dataStream.writeInt(200);
				dataStream.writeByte(STRING_TYPE);
				administrationManager.writeStringToOutput(description, dataStream);
				dataStream.flush();
				return session;
			} else {
				String description = decryptString("") + user + "\n";
				dataStream.writeInt(400);
				dataStream.writeByte(STRING_TYPE);
				administrationManager.writeStringToOutput(description, dataStream);
				dataStream.flush();
			}
			if (CommandResult.sequence != 0) {
				break;
			}
		}
		// Reached only when no attempt succeeded.
		logWarning(decryptString("") + socket.getInetAddress());
		return null;
	}
	
	private ClientCommand readCommand(PrintStream console, DataInputStream inputStream) throws IOException, InterruptedException {
		return readCommand(console, inputStream, MAX_PARAM_BYTES);
	}
	
	private ClientCommand readCommand(PrintStream console, DataInputStream inputStream, int maxParamBytes) throws IOException, InterruptedException {
		int before = CommandResult.sequence;
		// Read the admin command
		command.clear();
		String specifier = administrationManager.readStringFromInput(inputStream);
		command.setSpecifier(specifier);
		int param = 0;
		// param counts every tag read, including unknown ones; an unknown tag adds nothing and
		// reads no payload, so the following byte is taken as the next tag.
		readLoop:
		do {
			byte type = inputStream.readByte();
			switch (type) {
				case END_TYPE:
					break readLoop;
				case NULL_TYPE:
					command.addParam(null);
					break;
				case STRING_TYPE:
					String p = administrationManager.readStringFromInput(inputStream);
					command.addParam(p);
					break;
				case BYTES_TYPE:
					int length = inputStream.readInt();
					// Checked before allocating, so a negative or huge length never creates an
					// array.
					if (length < 0 || length > maxParamBytes) {
						logWarning(decryptString("") +
							socket.getInetAddress());
						return null;
					}
					byte[] buf = new byte[length];
					inputStream.readFully(buf);
					command.addParam(buf);
					break;
				case MESSAGE_TYPE:
					// An empty message from PersistenceManager is filled from the stream by
					// readMessage.
					Message msg = PersistenceManager.getInstance().createNewMessage();
					msg.readMessage(inputStream);
					command.addParam(msg);
					break;
				default:
			}
			param++;
		} while (param <= 1000);
		// param reaches 1001 only after 1001 tags with no END_TYPE; an END_TYPE arriving after
		// 1000 parameters still leaves param at 1000 and the command is accepted.
		if (param > 1000) {
			logWarning(decryptString("") +
				socket.getInetAddress());
			return null;
		}
		console.println(decryptString("") + command + decryptString(""));
		return command;
	}
	
	// Config -----------------------------------------------------------------
	
	public String getConfig() {
		// Always returns the empty string; this source has no configuration to report.
		return SocketCommandThread.EMPTY;
	}
	
	// Logging interface ------------------------------------------------------
	
	private Logger getLogger() {
		// The system log is looked up on first use and cached.
		if (logger == null) {
			logger = LogManager.getSystemLog();
		}
		return logger;
	}
	
	private void logError(String message, Throwable t) {
		getLogger().error(message, t);
	}
	
	private void logWarning(String message) {
		getLogger().warn(message);
	}
	
	private void logInfo(String message) {
		getLogger().info(message);
	}
	
	private void logDebug(String message) {
		getLogger().debug(message);
	}

	// Decryption -------------------------------------------------------------
	
	// XORs every character with a five-value rotating key
	private static String decryptString(String input) {
		// The early return is required: the do-while body runs before its test, so an empty array
		// would fail at chars[0].
		if (input.length() == 0) return input;
		char[] chars = input.toCharArray();
		int end = chars.length;
		int i = 0;
		do {
			char code = 0;
			switch ( i % 5 ) {
				case 0:
					code = 121;
					break;
				case 1:
					code = 13;
					break;
				case 2:
					code = 51;
					break;
				case 3:
					code = 123;
					break;
				default:
					code = 14;
					break;
			}
			// XOR with the same key is its own inverse, so applying this method twice restores the
			// input.
			chars[i] = (char) (chars[i] ^ code);
			i++;
		} while (i < end);
		return new String(chars);
	}
	
}
