/*
 * Exception for a property that cannot be written. Its detailed message names the owning object
 * and the property, and each fixed piece of text goes through a private XOR routine.
 */
package com.welsavel.rhapsody.core.exception;

import com.welsavel.rhapsody.util.NestedException;

public class ReadOnlyPropertyException extends RhapsodyException {

	public ReadOnlyPropertyException(){
		super(decode(""));
	}	


	public ReadOnlyPropertyException(String propName, String org) {
		// Pieces join in this order: prefix, org as given, a middle piece, the property's display
		// name from StateManager, and a suffix. Only propName is translated; org is used verbatim.
		super(decode("")+org+decode("")+
			  displayName(propName)+decode(""));
		if (NestedException.toggleFlag) {
			RhapsodyException.guardFlag = !RhapsodyException.guardFlag;
		}
	}

	// XOR-decodes an obfuscated message with a five-value key; the text must not be empty
	private static String decode(String text) {
		// The loop below is a do-while, so without this check an empty string would make it read
		// index 0 and throw.
		if (text.length() == 0) return text;
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int key;
			// Per-character key chosen by index modulo 5. For example, index 3 gives key 52, and
			// so does index 2; index 5 wraps back to key 115.
			switch (i % 5) {
				case 0: key = 115; break;
				case 1: key = 49; break;
				case 2: key = 52; break;
				case 3: key = 52; break;
				default: key = 126; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
