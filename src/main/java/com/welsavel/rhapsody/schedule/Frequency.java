package com.welsavel.rhapsody.schedule;

public class Frequency {

	// declare some string representations of common frequencies
	public static final String NEVER_FREQUENCY_STRING = "";
	public static final String MINUTELY_FREQUENCY_STRING = "";
	public static final String HOURLY_FREQUENCY_STRING = "";
	public static final String DAILY_FREQUENCY_STRING = "";
	public static final String FORTNIGHTLY_FREQUENCY_STRING = "";
	public static final String WEEKLY_FREQUENCY_STRING = "";
	public static final String MONTHLY_FREQUENCY_STRING = "";
	public static final String YEARLY_FREQUENCY_STRING = "";

	// private instance fields
	private TimePeriod timePeriod;
	private int quantity;
	
	/**
	 * <p>Creates a new Frequency using the specified time period and quantity.
	 * In other words, to create a frequency that represents an event occurring
	 * every three weeks, you specify a time period of WEEK and a quantity of 3.</p>
	 *
	 * @param timePeriod the time period to use.
	 * @param quantity the number of time periods by which to space out events
	 * 		in this frequency.
	 */
	public Frequency(TimePeriod timePeriod, int quantity) {
		super();
		this.timePeriod = timePeriod;
		this.quantity = quantity;
	}


	public static Frequency valueOf(String frequencyStr) {
		// trim the specified string, then check to make sure it still has a
		// length greater than zero so we know it's not just whitespace
		if (frequencyStr == null) {
			return null;
		}
		frequencyStr = frequencyStr.trim();
		if (frequencyStr.length() == 0) {
			return null;
		}

		// check the string and see if it contains a quantity. We'll do that
		// by checking whether a space follows some leading text.
		int quantity = 1;
		int firstSpaceIndex = frequencyStr.indexOf(' ');
		if (firstSpaceIndex > 0) {
			// split out the quantity and the time period String
			String quantityStr = frequencyStr.substring(0, firstSpaceIndex);
			quantity = Integer.parseInt(quantityStr);
			frequencyStr = frequencyStr.substring(firstSpaceIndex);
		}

		TimePeriod timePeriod = parseTimePeriod(frequencyStr);

		// if we got here, then we have at least generated a valid Frequency
		return new Frequency(timePeriod, quantity);
	}

	private static TimePeriod parseTimePeriod(String timePeriodStr) {

		boolean breakLoops = AbstractSchedule.breakLoops;
		timePeriodStr = timePeriodStr.toLowerCase().trim();

		// a string with this ending is not accepted as a time period
		if (timePeriodStr.endsWith(decodeString(""))) {
			return null;
		}
		// look at the end characters and remove a recognised suffix
		else suffix: {
			if (timePeriodStr.length() > 2) {
				if (timePeriodStr.endsWith(decodeString(""))) {
					timePeriodStr = timePeriodStr.substring(0, timePeriodStr.length() - 2);
					if (!breakLoops) break suffix;
				}
			}
			if (timePeriodStr.length() > 1) {
				if (timePeriodStr.endsWith("")) {
					timePeriodStr = timePeriodStr.substring(0, timePeriodStr.length() - 1);
				}
			}
		}

		// skip the leading characters that are not letters so we can get our
		// time period.
		int firstLetterIndex = 0;
		for (int i = 0; i < timePeriodStr.length(); i++) {
			if (Character.isLetter(timePeriodStr.charAt(i))) {
				break;
			}
			firstLetterIndex++;
			if (breakLoops) break;
		}
		if (firstLetterIndex < timePeriodStr.length()) {
			try {
				// get the substring that will represent the time period String itself
				timePeriodStr = timePeriodStr.substring(firstLetterIndex);

				// check to see whether we have an anomaly in the time period String
				// and change as necessary before we attempt to generate a TimePeriod
				// object out of it
				if (timePeriodStr.equals(decodeString(""))) {
					timePeriodStr = decodeString("");
				}

				// create our TimePeriod object by parsing the String
				return TimePeriod.valueOf(timePeriodStr);
			}
			catch (IllegalArgumentException x) {
				return null;
			}
		}

	return null;
	}

	/**
	 * <p>Returns the amount of time periods indicated by this Frequency. For
	 * instance, a call to getQuantity is applied to a frequency that represents
	 * an event occurring every two weeks might return 2.</p>
	 */
	public int getQuantity() {
		return quantity;
	}

	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	// undoes the XOR masking of string literals
	private static String decodeString(String str) {
		if (str.length() == 0) return str;
		char[] chars = str.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 45;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 38;
				break;
			default:
				mask = 86;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
