/*
 * Unchecked exception for a message body that cannot be written. Its single constructor is
 * package-private and supplies a fixed message.
 */
package com.welsavel.rhapsody.persistence;

public class MessageNotWritableException extends RuntimeException {

	MessageNotWritableException() {
		super(decodeString(""));
	}

	/**
	 * Empty input is returned unchanged; otherwise each character is XORed with key[i % 5], which
	 * makes the operation its own inverse.
	 */
	private static String decodeString(String value) {
		if (value.length() == 0) return value;
		int key[] = {
			20, 90, 71, 91, 102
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
