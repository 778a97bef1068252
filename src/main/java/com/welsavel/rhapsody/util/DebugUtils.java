package com.welsavel.rhapsody.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DebugUtils {

	private static final DateFormat dateFormat = new SimpleDateFormat(decodeString(""));

	private DebugUtils() {
	}

	/**
	 * Builds a readable form of a prepared statement by inserting the parameters into the query.
	 * 
	 * @return string representation of the statement
	 */
	public static String preparedStatementToString(String sqlQuery, Object[] parameters) {
		// A space is appended so that a trailing separator still yields a last segment, which the split
		// function would drop otherwise; hence the - 1 below.
		String[] queryParts = (sqlQuery + " ").split(decodeString(""));
		StringBuffer finalWhereClause = new StringBuffer();
		for (int i = 0; i < queryParts.length - 1; i++) {
			if (needsQuoting(parameters[i])) {
				finalWhereClause.append(queryParts[i]).append("").append(parameters[i]).append("");
			} else {
				finalWhereClause.append(queryParts[i]).append(parameters[i]);
			}
		}
		finalWhereClause.append(queryParts[queryParts.length - 1]);
		return finalWhereClause.toString();
	}

	private static boolean needsQuoting(Object obj) {
		return (obj instanceof String) || (obj instanceof Timestamp) || (obj instanceof java.sql.Date)
				|| (obj instanceof Time);
	}

	/**
	 * Main.
	 * 
	 * @param args
	 *            arguments
	 * @throws Exception
	 *             exception
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(preparedStatementToString(decodeString(""), new Object[] { new Integer(9),
				decodeString(""), new java.sql.Date(0) }));
	}

	// Reverses the rotating XOR applied to the stored strings.
	private static String decodeString(String original) {
		if (original.length() == 0) return original;
		char[] chars = original.toCharArray();
		int i = 0;
		do {
			int xorValue;
			switch (i % 5) {
			case 0:
				xorValue = 29;
				break;
			case 1:
				xorValue = 5;
				break;
			case 2:
				xorValue = 42;
				break;
			case 3:
				xorValue = 40;
				break;
			default:
				xorValue = 5;
				break;
			}
			chars[i] = (char) (chars[i] ^ xorValue);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
