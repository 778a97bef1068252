package com.welsavel.rhapsody.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 encoding and decoding behind util.Base64.
 */
public class NewBase64Encoder {

	/** option: write the encoding on one line */
	private static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	private NewBase64Encoder() {
	}

	/**
	 * @return the encoding, broken into lines of 76 characters
	 */
	public static String encodeBytes(byte[] bytes) {
		return encodeBytes(bytes, 0);
	}

	public static String encodeBytes(byte[] bytes, int options) {
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(bytes);
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] { '\n' }).encodeToString(bytes);
	}

	/**
	 * Decodes text in one line or broken into lines.
	 */
	public static byte[] decode(String encoded) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	public static byte[] decode(InputStream encodedStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = encodedStream.read(buf)) != -1)
			out.write(buf, 0, n);
		return decode(out.toString("US-ASCII"));
	}
}
