package com.welsavel.rhapsody.schedule;

/**
 * <p>Base schedule class that encapsulates the logic of a time schedule
 * managed by a Calendar.</p>
 */
public abstract class CalendarSchedule extends AbstractSchedule {

	// private instance fields for the time of day
	private int hour;
	private int minute;
	private int second;

	protected static final int MIN_HOUR = 0;
	protected static final int MAX_HOUR = 23;

	protected static final int MIN_MINUTE = 0;
	protected static final int MAX_MINUTE = 59;

	protected static final int MIN_SECOND = 0;
	protected static final int MAX_SECOND = 59;

	/**
	 * <p>Creates a new CalendarSchedule representing a time of day
	 * defined by the specified hour and minute of day. The second is
	 * by default zero.</p>
	 *
	 * @param hour the hour of day, represented as a 24-hour
	 *		number between 0 and 23.
	 * @param minute the minute of the hour, giving 60 possible minutes
	 *		in an hour.
	 * @throws IllegalArgumentException if either the specified hour or
	 *		minute fall outside the appropriate ranges.
	 */
	protected CalendarSchedule(int hour, int minute) {
		this(hour, minute, 0);
	}

	/**
	 * <p>Creates a new CalendarSchedule representing a time of day
	 * defined by the specified hour, minute and second.</p>
	 *
	 * @param hour the hour of day, represented as a 24-hour
	 *		number between 0 and 23.
	 * @param minute the minute of the hour.
	 * @param second the second of the minute in which to trigger.
	 * @throws IllegalArgumentException if the specified hour,
	 * 		minute or second fall outside the appropriate ranges.
	 */
	protected CalendarSchedule(int hour, int minute, int second) {
		super();

		initTime(hour, minute, second);
	}

	private void initTime(int hour, int minute, int second) {
		validateHour(hour);
		validateMinute(minute);
		validateSecond(second);

		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	protected String getHourString() {
		return formatNumber(getHour());
	}

	protected String getMinuteString() {
		return formatNumber(getMinute());
	}

	protected String getSecondString() {
		return formatNumber(getSecond());
	}

	private String formatNumber(int number) {
		if (number < 10) {
			return "" + number;
		}
		else {
			return "" + number; 
		}
	}

	private void validateHour(int hour) {
		if (hour < MIN_HOUR || hour > MAX_HOUR) {
			throw new IllegalArgumentException(
					decodeString("") + hour +
					(hour < 0 ? decodeString("") : decodeString("")));
		}
	}

	private void validateMinute(int minute) {
		if (minute < MIN_MINUTE || minute > MAX_MINUTE) {
			throw new IllegalArgumentException(
					decodeString("") + minute +
					(minute < 0 ? decodeString("") : decodeString("")));
		}
	}

	private void validateSecond(int second) {
		if (second < MIN_SECOND || second > MAX_SECOND) {
			throw new IllegalArgumentException(
					decodeString("") + second +
					(second < 0 ? decodeString("") : decodeString("")));
		}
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
				mask = 49;
				break;
			case 1:
				mask = 13;
				break;
			case 2:
				mask = 79;
				break;
			case 3:
				mask = 62;
				break;
			default:
				mask = 109;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
