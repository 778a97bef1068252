/*
 * Exception whose message is a fixed text piece, passed through a private XOR routine, followed by
 * the property's display name as resolved through the StateManager singleton.
 */
package com.welsavel.rhapsody.core.exception;

public class PropertiesNotFoundException extends RhapsodyException{


	public PropertiesNotFoundException() {
		super(decode(""));
	}

	public PropertiesNotFoundException(String name) {
		super(decode("")+displayName(name));
	}	

	// XOR-decodes an obfuscated message with a five-value key; the text must not be empty
	private static String decode(String text) {
		// This early return guards the do-while below, which would otherwise index an empty array
		// before checking its length.
		if (text.length() == 0) return text;
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int key;
			// The key repeats every five characters. For example, index 9 gives 9 % 5 = 4, so the
			// default key 58 applies. Running the routine twice yields the input again.
			switch (i % 5) {
				case 0: key = 91; break;
				case 1: key = 17; break;
				case 2: key = 28; break;
				case 3: key = 123; break;
				default: key = 58; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
