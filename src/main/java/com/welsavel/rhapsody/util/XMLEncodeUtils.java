package com.welsavel.rhapsody.util;

/**
 * Helpers for writing XML text.
 */
public class XMLEncodeUtils {

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private XMLEncodeUtils() {
	}

	/**
	 * @return the value with the characters XML gives a meaning to written as entities
	 */
	public static String escape(String value) {
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '&': buf.append("&amp;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
