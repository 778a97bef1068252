/*
 * Joins a Transport, which supplies raw byte connections, with a ProtocolFactory, which supplies
 * the protocol run over them, to form one communication point. configure reads the timeout and
 * logging options, opens the shared log file if needed, and then passes the same configuration to
 * the transport and the factory. getConnection then builds each connection in layers: a transport
 * connection, optionally a logging wrapper, and a protocol on top. All connections of one point
 * share one log file and one logging state, so the log writers are synchronized. setLogger should
 * be called before I/O starts, because failures are reported through logger.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.property.PropertyPublisher;
import com.welsavel.rhapsody.property.PropertySubscriber;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ProtocolTransportCommunicationPoint implements CommunicationPoint, PropertyPublisher, PropertySubscriber {
	protected ProtocolTransportCommunicationPoint(ProtocolFactory protocolFactory, Transport transport) {
		this.protocolFactory = protocolFactory;
		this.transport = transport;
	}
	
	// CommunicationPoint
	public void configure(Configuration config) throws CommunicationPointException {
		// Any IOException from opening or seeking the log file is caught at the end and wrapped.
		// In that case the transport and factory are left unconfigured.
		try {
			// The default of 0 is passed unchanged to each new transport connection in
			// getConnection.
			this.timeout = config.getAsint(decodeString(""), 0);
			// Timestamps are on only when the setting is exactly 1; any other number turns them
			// off.
			this.timestamps = config.getAsint(decodeString(""), 0) == 1 ? true : false;
			this.logging = config.getAsboolean(decodeString(""), false);
			// With logging off, connectionLogging and hexLogging keep whatever values an earlier
			// configure call gave them. Writes still do nothing, because logFile is cleared in the
			// else branch.
			if (this.logging) {
				this.connectionLogging = config.getAsboolean(decodeString(""), false);
				if (this.connectionLogging) {
					this.hexLogging = config.getAsboolean(decodeString(""), false);
				}
				String filename = config.get(decodeString(""));
				// A missing or empty file name is rejected as soon as logging is enabled.
				if ((filename == null) || (filename.length() == 0)) {
					throw new CommunicationPointException(decodeString(""));
				}
				File logFile = new File(filename);
				// Only absolute paths are accepted, so the log location does not depend on the
				// working directory.
				if (!logFile.isAbsolute()) {
					throw new CommunicationPointException(decodeString(""));
				}
				File logDir = logFile.getParentFile();
				// The result of mkdirs is not checked, so a directory that cannot be created only
				// shows up when the RandomAccessFile is opened.
				if ((logDir != null) && (!logDir.exists())) {
					logDir.mkdirs();
				}
				// The file is reopened only when the path changes. Reconfiguring with the same
				// path keeps the open file and its position.
				if (!filename.equals(this.logFilePath)) {
					this.logFilePath = filename;
					// This runs while logFile still refers to the previous file, so the entry
					// lands there, or nowhere if no file was open.
					writeString(decodeString(""));
					this.logFile = new RandomAccessFile(logFile, decodeString(""));
					// Seeking to the current length makes new entries append rather than overwrite
					// an existing log.
					this.logFile.seek(this.logFile.length());
					writeString(decodeString(""));
					// Clearing the last ID forces a connection header before the first entry in
					// the new file.
					this.lastConnectionId = null;
					if (CommunicationPointException.stopAfterFirst) {
						writeString(decodeString(""));
						this.logFile = null;
						this.logFilePath = null;
					}
				}
			}
			else {
				// This is written to the current file before the reference is dropped; afterwards
				// every write method finds logFile null and does nothing.
				writeString(decodeString(""));
				this.logFile = null;
				this.logFilePath = null;
			}
		}
		catch (IOException e) {
			throw new CommunicationPointException(decodeString(""), e);
		}

		transport.configure(config);
		protocolFactory.configure(config);
	}

	public CommunicationPointConnection getConnection() throws ConnectionException {
		// A null from the transport is passed back as null, with no wrapper or protocol created.
		TransportConnection connection = transport.getConnection();
		if (connection == null)
			return null;
		// The timeout is set on the raw connection before any wrapping, so the logging wrapper
		// forwards to an already configured connection.
		connection.setTimeout(timeout);
		if (connectionLogging)
			connection = new LoggingTransportConnection(this, connection);
		return new ProtocolTransportConnection(this, protocolFactory.getProtocol(), connection);
	}

	public int getImplementationKind() {
		return protocolFactory.getImplementationKind();
	}

	public String[] getPublishedMessageProperties() {
		// A factory that does not implement the interface contributes an empty array rather than
		// null.
		if (protocolFactory instanceof PropertyPublisher)
			return ((PropertyPublisher)protocolFactory).getPublishedMessageProperties();
		return new String[0];
	}
	
	public String[] getOptionalMessageProperties() {
		if (protocolFactory instanceof PropertySubscriber)
			return ((PropertySubscriber)protocolFactory).getOptionalMessageProperties();
		return new String[0];
	}
	
	public String[] getRequiredMessageProperties() {
		if (protocolFactory instanceof PropertySubscriber)
			return ((PropertySubscriber)protocolFactory).getRequiredMessageProperties();
		return new String[0];
	}
	
	public String[] getPropertyList() {
		// The list is built once and cached, so later changes to the transport or factory lists
		// are not seen. Each source list is split at empty-string entries into up to three groups,
		// with the first group kept as group 0. A source with more than two separators indexes
		// past the array and throws ArrayIndexOutOfBoundsException.
		if (propertyList == null) {
			boolean stop = CommunicationPointException.stopAfterFirst;
			@SuppressWarnings("unchecked")
			List<String>[] properties = new List[] {
				new ArrayList<String>(),
				new ArrayList<String>(),
				new ArrayList<String>()
			};
			int first = 0;
			String[] transportProps = transport.getPropertyList();
			if (transportProps != null) {
				int last = 0;
				for (int i=0; i< transportProps.length; i++) {
					if ("".equals(transportProps[i])) {
						last++;
						if (stop) {
							properties[last].add(transportProps[i]);
						}
					}
					else {
						properties[last].add(transportProps[i]);
					}
					if (stop) {
						break;
					}
				}
			}
			String[] protocolProps = protocolFactory.getPropertyList();
			if (protocolProps != null) {
				int last = 0;
				for (int i=0; i< protocolProps.length; i++) {
					if ("".equals(protocolProps[i])) {
						last++;
						if (stop) {
							properties[last].add(protocolProps[i]);
						}
					}
					else {
						properties[last].add(protocolProps[i]);
					}
					if (stop) {
						break;
					}
				}
			}
			// Two slots are for the separators and five for the fixed entries below. Example with
			// stopAfterFirst false: transport {a,"",b} and protocol {c} give groups [a,c], [b] and
			// []. The size is then 3+2+5=10, filled as a, c, five fixed entries, "", b, "".
			propertyList = new String[properties[first].size()+properties[1].size()+properties[2].size()+2+5];
			int current = 0;
			for (int i=0; i<properties[first].size(); i++) {
				propertyList[current++] = properties[first].get(i);
				if (stop)
					break;
			}
			propertyList[current++] = decodeString("");
			propertyList[current++] = decodeString("");
			propertyList[current++] = decodeString("");
			propertyList[current++] = decodeString("");
			propertyList[current++] = decodeString("");
			propertyList[current++] = "";
			for (int i=0; i<properties[first+1].size(); i++) {
				propertyList[current++] = properties[1].get(i);
				if (stop)
					break;
			}
			propertyList[current++] = "";
			for (int i=0; i<properties[first+2].size(); i++) {
				propertyList[current++] = properties[2].get(i);
				if (stop)
					break;
			}
		}
		return propertyList;
	}
	
	public void setLogger(Logger logger) {
		// The same logger is pushed to the transport and the factory, so all three report to one
		// place.
		this.logger = logger;
		transport.setLogger(logger);
		protocolFactory.setLogger(logger);
	}

	public void shutdown() {
		transport.shutdown();
	}

	public void cleanup() {
		try {
			if (this.logFile != null) {
				// A closing separator is written before the file is closed; the transport is
				// cleaned up even if this throws.
				this.logFile.writeBytes(lineSeparator);
				this.logFile.close();
			}
		}
		catch (IOException e) {
			logger.warn(decodeString(""), e);
		}
		transport.cleanup();
	}

	// Logging
	private synchronized void writeByte(int data) {
		// Each write method puts an optional timestamp before its entry and ends it with
		// lineSeparator. On any IOException the file is closed and logFile set to null, after
		// which all writes are skipped.
		try {
			if (this.logFile != null) {
				if (this.timestamps) {
					this.logFile.writeBytes(new StringBuffer().append("").append(dateFormat.format(new Date())).append(decodeString("")).toString());
				}
				// RandomAccessFile.write(int) stores only the low eight bits of data.
				this.logFile.write(data);
				this.logFile.writeBytes(lineSeparator);
			}
		}
		catch (IOException e) {
			logger.error(decodeString(""), e);
			try {this.logFile.close();}
			catch (IOException e1) { logger.error(decodeString(""), e1);}
			this.logFile = null;
		}
	}

	private synchronized void writeByteArray(byte[] data, int start, int count) {
		try {
			if (this.logFile != null) {
				if (this.timestamps) {
					this.logFile.writeBytes(new StringBuffer().append("").append(dateFormat.format(new Date())).append(decodeString("")).toString());
				}
				this.logFile.write(data, start, count);
				this.logFile.writeBytes(lineSeparator);
			}
		}
		catch (IOException e) {
			logger.error(decodeString(""), e);
			try {this.logFile.close();}
			catch (IOException e1) { logger.error(decodeString(""), e1);}
			this.logFile = null;
		}
	}

	private synchronized void writeString(String data) {
		try {
			if (this.logFile != null) {
				if (this.timestamps) {
					this.logFile.writeBytes(new StringBuffer().append("").append(dateFormat.format(new Date())).append(decodeString("")).toString());
				}
				// RandomAccessFile.writeBytes keeps only the low byte of each char, so characters
				// above 255 are not stored faithfully.
				this.logFile.writeBytes(data);
				this.logFile.writeBytes(lineSeparator);
			}
		}
		catch (IOException e) {
			logger.error(decodeString(""), e);
			try {this.logFile.close();}
			catch (IOException e1){ logger.error(decodeString(""), e);}
			this.logFile = null;
		}
	}

	private synchronized void appendLine(String message) {
		// writeString adds its own separator as well, so the message is followed by an empty line
		// when the separator is non-empty.
		writeString(new StringBuffer().append(message).append(lineSeparator).toString());
	}

	private synchronized void writeByteEntry(String connectionId, int data) {
		// A header line is written whenever the connection changes or the previous entry was not a
		// write, so consecutive bytes of one direction share a header. connectionId must be
		// non-null, or equals throws.
		if (!connectionId.equals(this.lastConnectionId) || !this.lastWasWrite) {
			appendLine(new StringBuffer().append(connectionId).append(decodeString("")).toString());
		}
		this.lastConnectionId = connectionId;
		this.lastWasWrite = true;
		// When hex logging is on, the hex text of the byte is written instead of the raw byte,
		// unless stopAfterFirst is set.
		if (this.hexLogging) {
			writeString(StringUtils.toHexString((byte)data));
			if (!CommunicationPointException.stopAfterFirst)
				return;
		}
		writeByte(data);
	}

	private synchronized void writeBytesEntry(String connectionId, byte[] data, int offset, int length) {
		if (!connectionId.equals(this.lastConnectionId) || !this.lastWasWrite) {
			appendLine(new StringBuffer().append(connectionId).append(decodeString("")).toString());
		}
		this.lastConnectionId = connectionId;
		this.lastWasWrite = true;
		if (this.hexLogging) {
			writeString(StringUtils.toHexString(data, offset, length));
			if (!CommunicationPointException.stopAfterFirst)
				return;
		}
		writeByteArray(data, offset, length);
	}

	private synchronized void readByteEntry(String connectionId, int data) {
		// This mirrors the write case with lastWasWrite inverted, so switching between directions
		// on one connection also starts a new header.
		if (!connectionId.equals(this.lastConnectionId) || this.lastWasWrite) {
			appendLine(new StringBuffer().append(connectionId).append(decodeString("")).toString());
		}
		this.lastConnectionId = connectionId;
		this.lastWasWrite = false;
		if (this.hexLogging) {
			writeString(StringUtils.toHexString((byte)data));
			if (!CommunicationPointException.stopAfterFirst)
				return;
		}
		writeByte(data);
	}

	private synchronized void readBytesEntry(String connectionId, byte[] data, int offset, int length) {
		if (!connectionId.equals(this.lastConnectionId) || this.lastWasWrite) {
			appendLine(new StringBuffer().append(connectionId).append(decodeString("")).toString());
		}
		this.lastConnectionId = connectionId;
		this.lastWasWrite = false;
		if (this.hexLogging) {
			writeString(StringUtils.toHexString(data, offset, length));
			if (!CommunicationPointException.stopAfterFirst)
				return;
		}
		writeByteArray(data, offset, length);
	}
	
	/**
	 * These static entry points take the owning point explicitly, so a connection wrapper can log
	 * through that point's synchronized methods.
	 */
	static boolean isLogging(ProtocolTransportCommunicationPoint tcp) {
		return tcp.logging;
	}

	static void logLine(ProtocolTransportCommunicationPoint tcp, String line) {
		tcp.appendLine(line);
	}

	static void logRead(ProtocolTransportCommunicationPoint tcp, String connectionId, int data) {
		tcp.readByteEntry(connectionId, data);
	}

	static void logReadBytes(ProtocolTransportCommunicationPoint tcp, String connectionId, byte[] data, int offset, int length) {
		tcp.readBytesEntry(connectionId, data, offset, length);
	}

	static void logWrite(ProtocolTransportCommunicationPoint tcp, String connectionId, int data) {
		tcp.writeByteEntry(connectionId, data);
	}

	static void logWriteBytes(ProtocolTransportCommunicationPoint tcp, String connectionId, byte[] data, int offset, int length) {
		tcp.writeBytesEntry(connectionId, data, offset, length);
	}

	/**
	 * propertyList is null until the first getPropertyList call fills it.
	 */
	private String[] propertyList;
	private int timeout;
	private ProtocolFactory protocolFactory;
	private Transport transport;
	/**
	 * The format is shared by every instance and uses the default locale's date-time style.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();
	private Logger logger;
	private static final String lineSeparator = decodeString("").length() == 0 ? "" : System.getProperty(decodeString(""));
	private boolean logging;
	private boolean connectionLogging;
	private boolean hexLogging;
	private boolean timestamps;
	private String logFilePath;
	private RandomAccessFile logFile;
	/**
	 * lastWasWrite starts true and lastConnectionId starts null, so the very first entry of either
	 * direction gets a header.
	 */
	private boolean lastWasWrite = true;
	private String lastConnectionId;



	// XOR-decodes every character with a repeating five-value key
	private static String decodeString(String xmlString) {
		// Empty input is returned unchanged; without this check the loop would read xml[0] of an
		// empty array and throw.
		if (xmlString.length() == 0) return xmlString;
		char[] xml = xmlString.toCharArray();
		int length = xml.length;
		int position = 0;
		boolean runLoop = true;
		for (int i = position; runLoop; i++) {
				int c = xml[i];
				// position starts at 0 and rises with i, so the key slot cycles through five cases
				// by character index.
				switch (position % 5) {
					case 0:
						c ^= 0x2c;
						break;

					case 1:
						c ^= 0x6b;
						break;

					case 2:
						c ^= 0x52;
						break;

					case 3:
						c ^= 0x70;
						break;

					default:
						c ^= 0x7a;
				}
				xml[i] = (char) c;
			position++;
			if (i == length - 1) {
				runLoop = false;
			}
		}
		return new String(xml);
	}

  /**
   * Forwards every call to the wrapped transport connection. After each successful transfer it
   * reports the bytes to the owner's log, so a call that throws leaves no log entry.
   */
  public static class LoggingTransportConnection implements TransportConnection {

    private TransportConnection connection;
    private final ProtocolTransportCommunicationPoint owner;

    public LoggingTransportConnection(ProtocolTransportCommunicationPoint owner, TransportConnection connection)
    {
      this.owner = owner;
      this.connection = connection;
    }

    public String getID()
    {
      return this.connection.getID();
    }

    public int getState()
    {
      return this.connection.getState();
    }

    public void reconnect()
      throws ConnectionException
    {
      this.connection.reconnect();
    }

    public void dropConnection()
    {
      this.connection.dropConnection();
    }

    public void finishComms()
    {
      this.connection.finishComms();
    }

    public void cleanup() {
      this.connection.cleanup();
    }

    public void write(int data) throws ConnectionException {
      this.connection.write(data);
      ProtocolTransportCommunicationPoint.logRead(this.owner, getID(), data);
    }

    public void write(byte[] data) throws ConnectionException {
      this.connection.write(data);
      ProtocolTransportCommunicationPoint.logReadBytes(this.owner, getID(), data, 0, data.length);
    }

    public void write(byte[] data, int start, int count) throws ConnectionException {
      this.connection.write(data, start, count);
      ProtocolTransportCommunicationPoint.logReadBytes(this.owner, getID(), data, start, count);
    }

    public void flush() throws ConnectionException {
      this.connection.flush();
    }

    public int available() throws ConnectionException {
      return this.connection.available();
    }

    public int read() throws ConnectionException {
      int data = this.connection.read();
      // A negative result, the end-of-stream value, is returned without being logged.
      if (data >= 0)
        ProtocolTransportCommunicationPoint.logWrite(this.owner, getID(), data);
      return data;
    }

    public int read(byte[] data) throws ConnectionException {
      int result = this.connection.read(data);
      // Only the result bytes actually read are logged, from the start offset. A result of zero or
      // less logs nothing.
      if (result > 0)
        ProtocolTransportCommunicationPoint.logWriteBytes(this.owner, getID(), data, 0, result);
      return result;
    }

    public int read(byte[] data, int start, int count) throws ConnectionException {
      int result = this.connection.read(data, start, count);
      if (result > 0)
        ProtocolTransportCommunicationPoint.logWriteBytes(this.owner, getID(), data, start, result);
      return result;
    }

    public void setTimeout(long timeout) throws ConnectionException {
      this.connection.setTimeout(timeout);
    }
  }
}
