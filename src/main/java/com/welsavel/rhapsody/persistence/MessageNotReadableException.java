/*
 * Unchecked exception for a message body that cannot be read. Its constructors are
 * package-private, so only code in this package can create it.
 */
package com.welsavel.rhapsody.persistence;

public class MessageNotReadableException extends RuntimeException {

	/**
	 * The no-argument form uses a fixed message produced by decodeString.
	 */
	MessageNotReadableException() {
		super(decodeString(""));
	}

	MessageNotReadableException(String message) {
		super(message);
	}

	/**
	 * Empty input is returned unchanged; otherwise each character is XORed with key[i % 5], so
	 * applying it twice restores the input.
	 */
	private static String decodeString(String value) {
		if (value.length() == 0) return value;
		int key[] = {
			23, 62, 117, 25, 63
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
