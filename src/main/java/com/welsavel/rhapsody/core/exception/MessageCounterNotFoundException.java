/*
 * Exception whose message is built from fixed text pieces, each passed through a private XOR
 * routine; the named form places the counter name, unchanged, between two such pieces.
 */
package com.welsavel.rhapsody.core.exception;

public class MessageCounterNotFoundException extends RhapsodyException{

	public MessageCounterNotFoundException() {
		super(decode(""));
	}	

	public MessageCounterNotFoundException(String name) {
		super(decode("")+name+decode(""));
	}

	// XOR-decodes an obfuscated message with a five-value key; the text must not be empty
	private static String decode(String text) {
		// Empty input has to return here: the do-while runs its body before its test, so it would
		// read chars[0] of an empty array and throw.
		if (text.length() == 0) return text;
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int key;
			// The key cycles with the index modulo 5. For example, index 7 gives 7 % 5 = 2, so key
			// 78. XOR with the same key again restores the character.
			switch (i % 5) {
				case 0: key = 85; break;
				case 1: key = 15; break;
				case 2: key = 78; break;
				case 3: key = 79; break;
				default: key = 16; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
