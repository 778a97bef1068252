/*
 * Immutable record of one audit event: a timestamp, a type code, a result code, a message ID, and
 * optional source, route and destination names. readAuditEvent and writeAuditEvent use one fixed
 * binary layout over DataInput and DataOutput, so the two must change together, field by field.
 * getEventTypeName and getEventResultName turn codes into labels. toString calls both, so an event
 * built with an out-of-range code throws when printed.
 */
package com.welsavel.rhapsody.persistence;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AuditEvent {

	private final long time;
	private final int type;
	private final int result;
	private final String source;
	private final long messageID;
	private final String route;
	private final String destination;
	static final String FIRST_TYPE_LABEL = "";
	static final String SECOND_TYPE_LABEL = "";
	static final String THIRD_TYPE_LABEL = "";
	static final String FOURTH_TYPE_LABEL = "";
	static final String FIFTH_TYPE_LABEL = "";
	static final String SIXTH_TYPE_LABEL = "";
	static final String SEVENTH_TYPE_LABEL = "";
	public static final int NOT_SET_TYPE = 0;
	public static final int MESSAGE_RECEIVED_TYPE = 1;
	public static final int MESSAGE_SENT_TYPE = 2;
	public static final int MESSAGE_ENTERED_ROUTE_TYPE = 3;
	public static final int MESSAGE_EXITED_ROUTE_TYPE = 4;
	public static final int MESSAGE_PROCESSED_TYPE = 5;
	public static final int MESSAGE_CHANGED_TYPE = 6;
	public static final int MESSAGE_REROUTED_TYPE = 7;
	static final String FIRST_RESULT_LABEL = "";
	static final String SECOND_RESULT_LABEL = "";
	static final String THIRD_RESULT_LABEL = "";
	public static final int NOT_SET_RESULT = 0;
	public static final int SUCCEEDED_RESULT = 1;
	public static final int FAILED_RESULT = 2;
	private static final int MIN_EVENT_TYPE = 0;
	private static final int MAX_EVENT_TYPE = 7;

	/**
	 * Stamps the event with System.currentTimeMillis().
	 */
	public AuditEvent(int type, int result, String source, long messageID, String route, String destination) {
		this(System.currentTimeMillis(), type, result, source, messageID, route, destination);
	}

	/**
	 * Type and result are stored unchecked; a bad code only fails later in the name lookups or in
	 * toString.
	 */
	public AuditEvent(long time, int type, int result, String source, long messageID, String route, String destination) {
		this.time = time;
		this.type = type;
		this.result = result;
		this.source = source;
		this.messageID = messageID;
		this.route = route;
		this.destination = destination;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public int getResult() {
		return result;
	}

	public String getSource() {
		return source;
	}

	public long getMessageID() {
		return messageID;
	}

	public String getRoute() {
		return route;
	}

	public String getDestination() {
		return destination;
	}

	/**
	 * Codes outside 0 to 7 throw before the switch; for example, 8 gives an
	 * IllegalArgumentException with 8 appended. That means the default label is reached only for
	 * 0.
	 */
	public static String getEventTypeName(int etype) {
		if (etype < MIN_EVENT_TYPE || etype > MAX_EVENT_TYPE)
			throw new IllegalArgumentException(new StringBuffer().append(decodeString("")).append(etype).toString());
		switch (etype) {
		case 0:
		default:
			return decodeString("");
		case 1:
			return decodeString("");
		case 2:
			return decodeString("");
		case 3:
			return decodeString("");
		case 4:
			return decodeString("");
		case 5:
			return decodeString("");
		case 6:
			return decodeString("");
		case 7:
			return decodeString("");
		}
	}

	/**
	 * Only 1, 2 and 0 map to labels; any other value, such as 3 or -1, throws
	 * IllegalArgumentException with the value appended.
	 */
	public static String getEventResultName(int eresult) {
		if (eresult == 1)
			return decodeString("");
		if (eresult == 2)
			return decodeString("");
		if (eresult == 0)
			return decodeString("");
		else
			throw new IllegalArgumentException(new StringBuffer().append(decodeString("")).append(eresult).toString());
	}

	/**
	 * Layout: long time, int type, int result, UTF source, long messageID, UTF route, UTF
	 * destination. The fields must be read in exactly the order writeAuditEvent writes them.
	 */
	public static AuditEvent readAuditEvent(DataInput in)
		throws IOException {
		long time = in.readLong();
		int type = in.readInt();
		int result = in.readInt();
		String source = readOptionalString(in);
		long messageID = in.readLong();
		String route = readOptionalString(in);
		String destination = readOptionalString(in);
		return new AuditEvent(time, type, result, source, messageID, route, destination);
	}

	/**
	 * An empty string comes back as null. Together with writeOptionalString, this means null and
	 * "" both round-trip as null.
	 */
	private static String readOptionalString(DataInput in)
		throws IOException {
		String str = in.readUTF();
		if (str.equals("")) {
			str = null;
		}
		return str;
	}

	public static void writeAuditEvent(AuditEvent auditEvent, DataOutput dOut)
		throws IOException {
		dOut.writeLong(auditEvent.getTime());
		dOut.writeInt(auditEvent.getType());
		dOut.writeInt(auditEvent.getResult());
		writeOptionalString(auditEvent.getSource(), dOut);
		dOut.writeLong(auditEvent.getMessageID());
		writeOptionalString(auditEvent.getRoute(), dOut);
		writeOptionalString(auditEvent.getDestination(), dOut);
	}

	/**
	 * Null is written as an empty string. writeUTF throws UTFDataFormatException if the encoded
	 * form exceeds 65535 bytes.
	 */
	private static void writeOptionalString(String str, DataOutput dOut)
		throws IOException {
		if (str == null) {
			str = "";
		}
		dOut.writeUTF(str);
	}

	/**
	 * Null source, route or destination print as "null" through StringBuffer.append. Invalid type
	 * or result codes make this method throw.
	 */
	public String toString() {
		return new StringBuffer()
		.append(getClass().getName()).append(decodeString(""))
		.append(getTime()).append(decodeString(""))
		.append(getEventTypeName(getType())).append(decodeString(""))
		.append(getEventResultName(getResult())).append(decodeString(""))
		.append(getSource()).append(decodeString(""))
		.append(getMessageID()).append(decodeString(""))
		.append(getRoute()).append(decodeString(""))
		.append(getDestination()).append("").toString();
	}

	/**
	 * Same XOR scheme as the other decoders, but with this class's own five-value key; empty input
	 * is returned unchanged.
	 */
	private static String decodeString(String value) {
		if (value.length() == 0) return value;
		int key[] = {
			9, 11, 24, 98, 54
		};
		char chars[] = value.toCharArray();
		int l = chars.length;
		if (l <= 1) {
			chars[0] = (char)(chars[0] ^ key[0]);

		} else {
			int i = 0;
			do {
				if (!(i < l)) {
					break;
				}
				chars[i] = (char)(chars[i] ^ key[i++ % 5]);
			} while (true);
		}
		return new String(chars);
	}
}
