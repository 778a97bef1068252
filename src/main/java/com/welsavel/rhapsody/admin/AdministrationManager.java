/*
 * Runs the administration service as one shared instance. initialise reads configuration, picks a
 * secure store, opens the audit log and registers a socket command source. start then launches a
 * broadcast responder, a session-expiry thread and each registered command source. Client commands
 * pass through processCommand, which checks that the manager is started and the session is known,
 * refreshes the session's last-use time, parses the command, checks privileges, runs it and
 * records audit events before and after. initialise must run before any command source is
 * registered, because registration passes the source to the event manager set there.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.admin.exception.InvalidCommandStringException;
import com.welsavel.rhapsody.audit.AuditEventData;
import com.welsavel.rhapsody.audit.AuditEventParameterData;
import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The run method is the session-expiry loop, which start launches on a daemon thread.
 */
public class AdministrationManager implements Runnable {
	public static final boolean DEBUG = false;

	public static final String AUDIT_LOG_FILE_NAME_KEY = "";
	public static final String DEFAULT_AUDIT_LOG = "";

	public static final String SESSION_TIMEOUT_KEY = "";
	/**
	 * The value is in milliseconds (60 × 60 × 1000 = 3,600,000). It serves both as the sleep
	 * interval of the expiry loop and as the idle age at which a session is dropped.
	 */
	public static final int DEFAULT_SESSION_TIMEOUT = 60 * 60 * 1000; // one
																		// hour

	public static final int DEFAULT_MASTER_PORT = 3040;

	public static final String BROADCAST_PORT_KEY = "";
	public static final int DEFAULT_BROADCAST_PORT = 4030;

	public static final int BROADCAST_SOCKET_TIMEOUT = 2 * 1000;

	public static final int DATAGRAM_PACKET_SIZE = 128;

	public static final String SECURE_STORE_KEY = "";
	public static final String DEFAULT_SECURE_STORE = "";
	public static final String BASIC_SECURE_STORE = "";
	public static final String NON_SECURE_STORE = "";

	public static final String HASH_ALGORITHM_KEY = "";
	public static final String DEFAULT_HASH_ALGORITHM = "";

	public static final String STRING_ENCODING_KEY = "";
	public static final String DEFAULT_STRING_ENCODING = "";

	public static String lineSeparator = decodeString("").length() == 0 ? "" : System.getProperty(decodeString(""), "");

	/**
	 * Read by run on every sleep and by cleanUpSessions; initialise and setSessionTimeout can
	 * replace it.
	 */
	protected int sessionTimeout = DEFAULT_SESSION_TIMEOUT;

	protected int broadcastPort = DEFAULT_BROADCAST_PORT;

	protected String masterCommandSourceProps = null;

	/**
	 * initialise sets this, and startCommandSource depends on it being set when it checks a loaded
	 * class against it.
	 */
	protected Class rootCommandSourceClass = null;

	/**
	 * Guarded by this object's monitor. start sets it, shutDown clears it, and other code reads it
	 * through isStarted.
	 */
	protected boolean started = false;

	/**
	 * Changed only inside synchronized methods; shutDown copies it under the lock before stopping
	 * the sources.
	 */
	protected List commandSources = new Vector();

	/**
	 * Maps each live session to the Date it was last used. Only sessions found here pass
	 * processCommand.
	 */
	protected Map sessions = new Hashtable();

	protected SecureStore secureStore = null;

	protected String stringEncoding = null;

	private String hashAlgorithm = null;

	protected Thread broadcastThread = null;

	private SMEEventManager eventManager;

	private AuditManager auditManager;

	/**
	 * Starts at a random non-negative int and is incremented before each new session ID is made.
	 */
	private int sessionCounter;

	private static AdministrationManager instance = new AdministrationManager();

	private static String helpString;

	/**
	 * This lock guards challengeCounter and lastChallengeTime together, so the read-compare-update
	 * of both is atomic across threads.
	 */
	private static Object challengeLock = new Object();

	private static final SecureRandom challengeRandom = new SecureRandom();

	private static long challengeCounter = 0;

	private static long lastChallengeTime = 0;

	/**
	 * systemLog is fetched lazily on first use; log is set only in initialise and is used by the
	 * command-logging methods.
	 */
	private Logger systemLog = null;
	private Logger log = null;

	static {
		// Pads each command name to a common column equal to the longest name plus 5. For example,
		// with names "stop" (4) and "status" (6), the width is 11: "stop" gets 7 spaces, "status"
		// gets 5, and both help texts start at column 11.
		int maxCommandNameLength = 0;

		for (int i = 0; i < Command.commandList.length; i++) {
			maxCommandNameLength = Math.max(maxCommandNameLength,
					Command.commandList[i].getName().length() + 5);
		}

		// A single run of spaces, from which each line takes only as many characters as its name
		// needs.
		char[] charArray = new char[maxCommandNameLength];
		for (int j = 0; j < maxCommandNameLength; j++) {
			charArray[j] = ' ';
		}

		StringBuffer sb = new StringBuffer();
		sb.append(decodeString(""));
		sb.append(lineSeparator);
		for (int i = 0; i < Command.commandList.length; i++) {
			int length = maxCommandNameLength
					- Command.commandList[i].getName().length();
			sb.append(Command.commandList[i].getName());
			sb.append(new String(charArray, 0, length));
			sb.append(Command.commandList[i].getHelpString());
			sb.append(lineSeparator);
		}
		helpString = sb.toString();
	}

	/**
	 * The constructor is private, so the eager instance below is the only one.
	 */
	private AdministrationManager() {
		try {
			sessionCounter = SecureRandom.getInstance(
					decodeString(""))
					.nextInt(Integer.MAX_VALUE);
		} catch (NoSuchAlgorithmException ex) {
			// If the requested SecureRandom algorithm is missing, the counter starts from this
			// fixed value.
			sessionCounter = 123456789;
		}
	}

	public static AdministrationManager getInstance() {
		if (instance == null) {
			throw new RuntimeException(decodeString(""));
		}
		return instance;
	}

	public static String getHelpString() {
		return helpString;
	}

	/**
	 * Returns false if the configured store name matches none of the three choices, if building
	 * the store throws, or if the socket server fails to initialise. Audit log failures are only
	 * logged, and initialisation continues past them.
	 */
	public boolean initialise(Configuration config,
			SMEEventManager eventManager) {
		logDebug(decodeString(""));

		this.eventManager = eventManager;

		broadcastPort = config.getAsint(
				BROADCAST_PORT_KEY,
				DEFAULT_BROADCAST_PORT);

		stringEncoding = config.get(
				STRING_ENCODING_KEY,
				DEFAULT_STRING_ENCODING);

		hashAlgorithm = config.get(
				HASH_ALGORITHM_KEY,
				DEFAULT_HASH_ALGORITHM);

		try {
			String secureStoreImpl = config.get(
					SECURE_STORE_KEY,
					DEFAULT_SECURE_STORE);

			// The configured name is compared against three choices in order; the first match
			// picks the store implementation.
			if (secureStoreImpl.equals(decodeString(""))) {
				secureStore = new DatabaseSecureStore(hashAlgorithm,
						eventManager);
			} else if (secureStoreImpl.equals(decodeString(""))) {
				secureStore = new DigestSecureStore(hashAlgorithm);
			} else if (secureStoreImpl.equals(decodeString(""))) {
				secureStore = new NullSecureStore();
			} else {
				logError(decodeString("") +
						secureStoreImpl);
				return false;
			}

		} catch (Exception ex) {
			logError(decodeString(""), ex);
			return false;
		}

		auditManager = AuditManager.getInstance();

		String auditLogFileName = config.get(AUDIT_LOG_FILE_NAME_KEY);

		// With no audit file configured, the default log is opened. If a configured file fails to
		// open, the default is tried as a fallback.
		if (auditLogFileName == null) {
			if (!LogManager.getInstance()
					.initialiseLog(decodeString(""), decodeString(""))) {
				logDebug(decodeString(""));
			}
		} else if (!LogManager.getInstance().initialiseLog(decodeString(""), auditLogFileName)) {
			logDebug(decodeString("") + auditLogFileName + decodeString(""));
			if (!LogManager.getInstance().initialiseLog(decodeString(""),
					decodeString(""))) {
				logDebug(decodeString(""));
			}
		}

		log = LogManager.getInstance().getLogInstance(decodeString(""));
		log.info(decodeString(""));

		// The base class is looked up once and cached in a static field shared by later calls.
		rootCommandSourceClass = rootCommandSourceClassCache == null ? (rootCommandSourceClassCache = CommandSource.class)
				: rootCommandSourceClassCache;

		sessionTimeout = config.getAsint(
				SESSION_TIMEOUT_KEY,
				DEFAULT_SESSION_TIMEOUT);

		AdminSocketServer adminSocketServer = new AdminSocketServer(
				AdministrationManager.DEFAULT_MASTER_PORT);
		if (!adminSocketServer.initialise(config)) {
			logError(decodeString(""));
			return false;
		}
		registerCommandSource(adminSocketServer);

		// If start has already run, the new source is started at once; otherwise start will launch
		// it with the others.
		if (isStarted()) {
			adminSocketServer.start();
		}

		return true;
	}

	/**
	 * A daemon thread does not keep the JVM alive on its own.
	 */
	protected void startBroadcastThread() {
		broadcastThread = new BroadcastResponder(this,
				decodeString(""));
		broadcastThread.setDaemon(true);
		broadcastThread.start();
	}

	public SecureStore getSecureStore() {
		return secureStore;
	}

	public void setStringEncoding(String e) {
		stringEncoding = e;
	}

	public String getStringEncoding() {
		return stringEncoding;
	}

	public String getHashAlg() {
		return hashAlgorithm;
	}

	/**
	 * Returns null on success and a message string on failure. The named class must be a subtype
	 * of rootCommandSourceClass, and newInstance needs it to have an accessible no-argument
	 * constructor.
	 */
	public String startCommandSource(String className, String sourceProperties) {
		logDebug(decodeString(""));

		Class commandSourceClass;

		try {
			commandSourceClass = Class.forName(className);

			if (!rootCommandSourceClass.isAssignableFrom(commandSourceClass)) {
				logError(decodeString("")
						+ className + decodeString(""));
				return decodeString("") + className
						+ decodeString("");
			}

			CommandSource commandSource = (CommandSource) commandSourceClass.newInstance();

			registerCommandSource(commandSource);

			if (isStarted()) {
				commandSource.start();
			}
		} catch (Exception ex) {
			logError(decodeString(""), ex);
			return decodeString("");
		}

		return null;
	}

	/**
	 * Adds the source to the list and also subscribes it to administration events, which start and
	 * shutDown later rely on.
	 */
	public synchronized void registerCommandSource(CommandSource commandSource) {
		commandSources.add(commandSource);

		eventManager.addAdministrationEventListener(commandSource);
	}

	public synchronized void deregisterCommandSource(CommandSource commandSource) {
		commandSources.remove(commandSource);

		eventManager.removeAdministrationEventListener(commandSource);
	}

	/**
	 * started is set before the threads and sources launch, so a source calling isStarted during
	 * its own start sees true.
	 */
	public synchronized boolean start() {
		logDebug(decodeString(""));

		started = true;

		startBroadcastThread();
		Thread sessionThread = new Thread(this);
		sessionThread.setDaemon(true);
		sessionThread.start();

		Iterator iter = commandSources.iterator();
		CommandSource commandSource;
		while (iter.hasNext()) {
			commandSource = (CommandSource) iter.next();
			commandSource.start();
		}

		return true;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Clears the secure store first, then flips started and copies the source list under the
	 * monitor. Sources are shut down outside the lock. The join has no timeout, so this call
	 * blocks until the broadcast thread ends.
	 */
	public boolean shutDown() {
		CommandSource commandSource;

		logDebug(decodeString(""));

		if (secureStore != null) {
			secureStore.cleanup();
		}
		secureStore = null;

		List sources = new ArrayList();
		synchronized (this) {
			started = false;
			sources.addAll(commandSources);
		}

		if (broadcastThread != null) {
			try {
				broadcastThread.join();
			} catch (InterruptedException ignore) {
			}
		}

		Iterator iter = sources.iterator();
		while (iter.hasNext()) {
			commandSource = (CommandSource) iter.next();
			commandSource.shutDown();
		}

		return true;
	}

	/**
	 * The session ID is the decimal text of the incremented counter. touchSession puts the session
	 * in the live table.
	 */
	public synchronized AdministrationSession getNewAdministrationSession(CommandSource source) {
		AdministrationSession session = new AdministrationSession(source, new Integer(++sessionCounter).toString());
		touchSession(session);
		return session;
	}

	/**
	 * Invalidates the session and frees its locks before removing it, so it cannot be reused after
	 * this returns.
	 */
	public synchronized void endAdministrationSession(AdministrationSession session) {
		session.invalidate();

		session.releaseAllLocks();

		sessions.remove(session);
	}

	protected synchronized void touchSession(AdministrationSession session) {
		sessions.put(session, new Date());
	}

	/**
	 * The loop sleeps a full timeout before each sweep, so an idle session can survive nearly two
	 * timeouts. With 3,600 s, a session touched 1 s after a sweep is 3,599 s old at the next sweep
	 * and is kept; it is dropped at the sweep after that. An interrupt only restarts the sleep;
	 * any other exception ends the loop.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(sessionTimeout);

				cleanUpSessions();

			} catch (InterruptedException e) {
			} catch (Exception e) {
				logError(decodeString(""), e);
				break;
			}
		}
	}

	protected synchronized void cleanUpSessions() {
		Date expiredDate = new Date();
		// The cutoff is now minus the timeout. A session is dropped only if its last use is
		// strictly before that cutoff.
		expiredDate.setTime(expiredDate.getTime() - sessionTimeout);

		Iterator sessionsIter = sessions.keySet().iterator();
		AdministrationSession session;
		while (sessionsIter.hasNext()) {
			session = (AdministrationSession) sessionsIter.next();

			if (((Date) sessions.get(session)).before(expiredDate)) {
				// Removing through the iterator lets the table be pruned while it is being walked.
				sessionsIter.remove();

				session.releaseAllLocks();

				session.invalidate();
			}
		}
	}

	/**
	 * Always returns null. A sleep already in progress keeps its old length; the new value applies
	 * from the next cycle.
	 */
	public String setSessionTimeout(int timeout) {
		logDebug(decodeString("") + timeout);
		synchronized (this) {
			sessionTimeout = timeout;
		}
		return null;
	}

	public CommandResult processCommand(ClientCommand command, AdministrationSession session) {
		if (!isStarted()) {
			logError(decodeString("") +
					command +
					decodeString("") + session.getUserName() +
					decodeString(""));
			return new CommandResult(CommandResult.FAIL,
					decodeString("") + command);
		}

		try {
			// The membership check and the touch happen under one lock, so a concurrent sweep
			// cannot drop the session between them.
			synchronized (this) {
				if (!sessions.containsKey(session)) {
					logWarn(decodeString(""));
					return new CommandResult(CommandResult.FAIL,
							decodeString(""));
				}
				touchSession(session);
			}

			Command command2 = parseCommand(command, session);

			if (session.hasPrivilegesFor(command2)) {
				logCommand(command2, session);

				CommandResult result;
				// If execution throws, the pending audit event is closed as FAIL before the
				// exception is rethrown to the outer handler.
				try {
					result = command2.execute();
				} catch (Throwable t) {
					logCommandResult(command2, CommandResult.FAIL);
					throw t;
				}

				// A command that returns no result is reported as SUCCESS.
				if (result == null) {
					result = new CommandResult(CommandResult.SUCCESS, null);
				}

				logCommandResult(command2, result.getResultCode());

				return result;
			}

			// A command without privilege still opens a pending audit event through logCommand;
			// logIllegalCommand then closes it.
			logCommand(command2, session);
			logIllegalCommand(command2, session);

			return new CommandResult(CommandResult.FAIL_ILLEGAL,
					decodeString(""));

		} catch (InvalidCommandStringException ex) {
			logDebug(decodeString("") + command
					+ decodeString(""), ex);

			return new CommandResult(CommandResult.FAIL_INVALID,
					decodeString("") + command
							+ decodeString(""));

		} catch (InvalidCommandParamsException ex) {

			logDebug(decodeString("") + command
					+ decodeString(""), ex);

			return new CommandResult(CommandResult.FAIL_INVALID_PARAM,
					decodeString("") + command
							+ decodeString(""));

		} catch (Throwable t) {
			logError(decodeString("") + command + decodeString(""), t);

			// Falls back to the exception's class name when it has no message, so the reply text
			// is never built from a null message.
			String message = t.getMessage();
			if (message == null) {
				message = t.getClass().getName();
			}

			return new CommandResult(CommandResult.FAIL,
					decodeString("")
							+ message + decodeString("") + command + decodeString(""));
		}
	}

	/**
	 * A linear scan with no break, so if two entries share a literal name the later one wins. An
	 * unknown specifier throws InvalidCommandStringException; verifyParams may throw
	 * InvalidCommandParamsException.
	 */
	protected Command parseCommand(ClientCommand clientCommand, AdministrationSession session)
			throws InvalidCommandStringException, InvalidCommandParamsException {
		String type = clientCommand.getSpecifier();
		CommandType command = null;

		for (int i = 0; i < Command.commandList.length; i++) {
			if (Command.commandList[i].getLiteralCommandName().equals(type)) {
				command = Command.commandList[i];
			}
		}

		if (command == null) {
			throw new InvalidCommandStringException();
		}

		command.verifyParams(clientCommand.getParams());

		return new Command(session, command, clientCommand.getParams());
	}

	/**
	 * Wire format: -1 alone means null. With no encoding configured, a -2 marker precedes the
	 * length and bytes in a fixed charset. Otherwise only the length and the bytes in
	 * stringEncoding are sent. For example, "ab" in a one-byte encoding is written as int 2
	 * followed by two bytes.
	 */
	public void writeStringToOutput(String s, DataOutput out) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		} else if (stringEncoding == null) {
			out.writeInt(-2);
			byte[] bytes = s.getBytes(decodeString(""));
			out.writeInt(bytes.length);
			out.write(bytes);
			return;
		} else {
			byte[] bytes = s.getBytes(stringEncoding);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	/**
	 * Mirrors writeStringToOutput. Lengths above 10 × 1024 × 1024 = 10,485,760 bytes are rejected
	 * before any buffer is allocated.
	 */
	public String readStringFromInput(DataInput in) throws IOException {
		byte[] bytes;
		int length = in.readInt();
		if (length == -1) {
			return null;
		} else if (length == -2) {
			int inputLength = in.readInt();
			if (inputLength > (10 * 1024 * 1024)) {
				throw new IOException(decodeString("")
						+ inputLength + decodeString(""));
			}
			bytes = new byte[inputLength];
			in.readFully(bytes);
			return new String(bytes, decodeString(""));
		} else {
			if (length > (10 * 1024 * 1024)) {
				throw new IOException(decodeString("")
						+ length + decodeString(""));
			}
			bytes = new byte[length];
			in.readFully(bytes);
			return new String(bytes, stringEncoding);
		}
	}

	/**
	 * The counter resets whenever the millisecond changes, and the random part is masked to be
	 * non-negative. Two calls at time 1000 give "10000" and "10001", each followed by a random
	 * number. The parts are joined with no separator.
	 */
	public static String generateChallengeString() {
		long currentTime = System.currentTimeMillis();
		String uniqueChallengeString;

		synchronized (challengeLock) {
			if (currentTime == lastChallengeTime) {
				challengeCounter++;
			} else {
				challengeCounter = 0;
			}
			lastChallengeTime = currentTime;

			uniqueChallengeString = lastChallengeTime
					+ "" + challengeCounter
					+ (challengeRandom.nextLong() & Long.MAX_VALUE);
		}

		return uniqueChallengeString;
	}

	private Logger getSystemLogger() {
		if (systemLog == null) {
			systemLog = LogManager.getSystemLog();
		}
		return systemLog;
	}

	private Logger getLogger() {
		return log;
	}

	/**
	 * Opens a pending audit event keyed by the command name, for logCommandResult or
	 * logIllegalCommand to remove and complete. Commands whose type is not auditable get only the
	 * debug line.
	 */
	public void logCommand(Command command, AdministrationSession session) {
		getLogger().debug(decodeString("")
				+ command + decodeString("") + session.getUserName()
				+ decodeString("") + session.getSource().getLocation());

		if (!command.getCommandType().isAuditable()) {
			return;
		}

		AuditEventData eventData = new AuditEventData();

		auditManager.addPendingAuditEvent(command.getCommandName(), eventData);

		eventData.setStartTime(System.currentTimeMillis());
		eventData.setEventSource(session.getSource().getLocation());
		eventData.setEventType(decodeString(""));
		eventData.setMessage(decodeString("") + command.getCommandType().getName());

		eventData.addEventParameter(new AuditEventParameterData(
				decodeString(""), decodeString("") + command));
		eventData.setSessionID(session.getID());
		eventData.setTerminalID(session.getSource().getLocation());
		eventData.setUserID(session.getUserName());

		// for this command the audit event is written at once
		if (command.getCommandName().equals(decodeString(""))) {
			try {
				// Errors while writing the audit event are swallowed, so the command's own outcome
				// is unaffected.
				auditManager.insertAuditEvent(eventData);
			} catch (Exception e) {
			}
		}
	}

	public void logCommandResult(Command command, int resultCode) {
		getLogger().debug(decodeString("") + command
				+ decodeString("") + resultCode);

		if (!command.getCommandType().isAuditable()) {
			return;
		}

		AuditEventData eventData = auditManager.removePendingAuditEvent(command.getCommandName());

		if (eventData != null) {
			eventData.setEndTime(System.currentTimeMillis());
			// Codes 200 to 299 inclusive, such as 250, get the first result value; codes such as
			// 199 or 300 get the other.
			if ((resultCode >= 200) && (resultCode <= 299)) {
				eventData.setEventResult(decodeString(""));
			} else {
				eventData.setEventResult(decodeString(""));
			}

			try {
				auditManager.insertAuditEvent(eventData);
			} catch (Exception e) {
			}
		}
	}

	public void logIllegalCommand(Command command, AdministrationSession session) {
		getLogger().warn(decodeString("") + command +
				decodeString("") + session.getUserName());

		if (!command.getCommandType().isAuditable()) {
			return;
		}

		// If no pending event exists under this command's name, nothing is written to the audit
		// log.
		AuditEventData eventData = auditManager.removePendingAuditEvent(command.getCommandName());

		if (eventData != null) {
			eventData.setEndTime(System.currentTimeMillis());
			eventData.setEventResult(decodeString(""));
			eventData.addEventParameter(
					new AuditEventParameterData(decodeString(""),
							decodeString("")));

			try {
				auditManager.insertAuditEvent(eventData);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * These helpers write to the system log, not to the audit log set up in initialise.
	 */
	public void logError(String s) {
		getSystemLogger().error(s);
	}

	public void logError(String s, Throwable t) {
		getSystemLogger().error(s, t);
	}

	public void logWarn(String s) {
		getSystemLogger().warn(s);
	}

	public void logWarn(String s, Throwable t) {
		getSystemLogger().warn(s, t);
	}

	public void logInfo(String s) {
		getSystemLogger().info(s);
	}

	public void logInfo(String s, Throwable t) {
		getSystemLogger().info(s, t);
	}

	public void logDebug(String s) {
		getSystemLogger().debug(s);
	}

	public void logDebug(String s, Throwable t) {
		getSystemLogger().debug(s, t);
	}

	static Class rootCommandSourceClassCache;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as NoClassDefFoundError, with the original exception
			// kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String str) {
		// toCharArray works on a copy, so the argument is unchanged. The result has the same
		// length as the input, and applying the method twice gives back the original text, because
		// XOR with the same value undoes itself.
		char[] chars = str.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			switch (i % 5) {
				case 0:
					c ^= 7;
					break;
				case 1:
					c ^= 62;
					break;
				case 2:
					c ^= 40;
					break;
				case 3:
					c ^= 27;
					break;
				default:
					c ^= 97;
					break;
			}
			chars[i] = c;
		}
		return new String(chars);
	}
}
