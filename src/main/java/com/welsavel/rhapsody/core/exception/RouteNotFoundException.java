/*
 * Exception whose detailed message wraps the route's display name between two fixed pieces, each
 * passed through a private XOR routine.
 */
package com.welsavel.rhapsody.core.exception;

public class RouteNotFoundException extends RhapsodyException {
	

	public RouteNotFoundException(){
		super(decode(""));
	}


	public RouteNotFoundException(String route) {
		super(decode("")+displayName(route)+decode(""));
	}

	// XOR-decodes an obfuscated message with a five-value key; the text must not be empty
	private static String decode(String text) {
		// The do-while reads chars[0] before testing its bound, so empty input must return before
		// the loop.
		if (text.length() == 0) return text;
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int key;
			// The key rotates through five values by index. For example, index 6 gives 6 % 5 = 1,
			// so key 11. Applying the routine twice gives back the original text.
			switch (i % 5) {
				case 0: key = 45; break;
				case 1: key = 11; break;
				case 2: key = 74; break;
				case 3: key = 103; break;
				default: key = 100; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
