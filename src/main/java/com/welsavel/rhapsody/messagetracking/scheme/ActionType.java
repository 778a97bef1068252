/*
 * Fixed set of action instances, each registered in a static map under its name when constructed,
 * so that valueOf can turn a configured name back into the shared instance. The constructor is
 * private and only the constants below call it, so instances can be compared by identity.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.HashMap;
import java.util.Map;

public class ActionType {

	private final String name;

	/**
	 * This must stay above the constants: static fields initialize in textual order, and if it
	 * came after them it would still be null when the constructor puts into it.
	 */
	private static final Map actionsByName = new HashMap();

	private ActionType(String name) {
		this.name = name;
		// A repeated name would replace the earlier entry, so valueOf would return the last
		// constant built with it.
		actionsByName.put(name,this);
	}

	public static final ActionType DISCARD_MESSAGE = new ActionType(decodeString(""));
	public static final ActionType NO_OPERATION = new ActionType(decodeString(""));
	public static final ActionType REROUTE_TO_COMM_POINT = new ActionType(decodeString(""));
	public static final ActionType RESEND = new ActionType(decodeString(""));
	public static final ActionType SEND_TO_ERROR_QUEUE = new ActionType(decodeString(""));
	public static final ActionType STOP_COMM_POINT = new ActionType(decodeString(""));
	public static final ActionType STOP_COMM_POINT_AND_ROUTE = new ActionType(decodeString(""));
	public static final ActionType STOP_ROUTE = new ActionType(decodeString(""));

	/**
	 * Rejects null with a NullPointerException and any unregistered name with an
	 * IllegalArgumentException whose message ends with that name.
	 */
	public static ActionType valueOf(String name) {
		if(name == null) {
			throw new NullPointerException(decodeString(""));
		}
		ActionType type = (ActionType) actionsByName.get(name);
		if(type == null) {
			throw new IllegalArgumentException(decodeString("")+name);
		}
		return type;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

 // XORs each character with a repeating five-character key
 private static String decodeString( String sString) {

        char[] array = sString.toCharArray();
        int k = 0;

        for (int i = 0, len = sString.length(); i < len; i++) {

            k = array[i] ^ "*?TI\u0013".charAt(i % 5 | 0);
            array[i] = (char) k;
        }
        return new String(array);
    }
}
