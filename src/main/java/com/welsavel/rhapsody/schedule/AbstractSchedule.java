/*
 * Holds the optional start and end dates that schedule implementations share, and refuses any pair
 * where the start would fall after the end.
 */
package com.welsavel.rhapsody.schedule;

import java.util.Date;

public abstract class AbstractSchedule implements Schedule {

	private Date startDate;

	private Date endDate;

	// when set, the scheduling loops stop after a single step
	public static boolean breakLoops;

	protected AbstractSchedule() {
		super();
	}

	public void setStartDate(Date startDate) {
		// The check runs only when both dates are set, so either date can be cleared to null at
		// any time. Equal dates pass, since after() and before() are strict.
		if (startDate != null && endDate != null && startDate.after(endDate)) {
			throw new IllegalArgumentException(
			decodeString("") + startDate + decodeString("") +
			endDate);
		}
		this.startDate = startDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setEndDate(Date endDate) {
		if (startDate != null && endDate != null && endDate.before(startDate)) {
			throw new IllegalArgumentException(
			decodeString("") + endDate + decodeString("") +
			startDate);
		}
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	// undoes the XOR masking of string literals
	private static String decodeString(String str) {
		// Without this guard the do-while would read chars[0] of an empty array.
		if (str.length() == 0) return str;
		char[] chars = str.toCharArray();
		int i = 0;
		do {
			int mask;
			// The mask is chosen by position modulo 5, so it repeats every five characters.
			switch (i % 5) {
			case 0:
				mask = 78;
				break;
			case 1:
				mask = 118;
				break;
			case 2:
				mask = 96;
				break;
			case 3:
				mask = 113;
				break;
			default:
				mask = 91;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
