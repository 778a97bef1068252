package com.welsavel.rhapsody.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>A schedule for situations where a request must be carried out on the
 * nth day of the month.</p>
 */
public class MonthlySchedule extends CalendarSchedule {

	// declare private instance field for our monthday and quantity - the
	// monthday indicates which day of the month to schedule and quantity
	// indicates how many months to go between the next occurrence
	private int monthday;
	private int quantity;

	/**
	 * <p>Creates a new schedule object representing the specified monthday
	 * at the indicated time.</p>
	 *
	 * @param monthday the date of the month.
	 * @param quantity the number of months ahead you want to
	 * 		add after the next scheduled time. Should be greater than
	 * 		zero.
	 * @param hour hour of day, as a 24-hour number between 0 and 23.
	 * @param minute minute of the hour.
	 * @throws IllegalArgumentException if the quantity is zero or less,
	 * 		or if the provided hour or minute fall outside appropriate
	 * 		ranges.
	 */
	public MonthlySchedule(int monthday, int quantity, int hour, int minute) {
		this(monthday, quantity, hour, minute, 0);
	}

	/**
	 * <p>Creates a new schedule object representing the specified monthday
	 * at the indicated time.</p>
	 *
	 * @param monthday the date of the month.
	 * @param quantity the number of months ahead you want to add after
	 * 		the next scheduled time. Should be greater than zero.
	 * @param hour hour of day, as a 24-hour number between 0 and 23.
	 * @param minute minute of the hour.
	 * @param second second of the minute.
	 * @throws IllegalArgumentException if the quantity is zero or less,
	 * 		or if the provided hour, minute or second fall outside appropriate
	 * 		ranges.
	 */
	public MonthlySchedule(int monthday, int quantity, int hour, int minute, int second) {
		super(hour, minute, second);
		setMonthday(monthday);
		setQuantity(quantity);
		setStartDate(Calendar.getInstance().getTime());
	}

	/**
	 * <p>Returns the monthday on which this schedule is to occur.</p>
	 *
	 * @throws IllegalArgumentException if the quantity is greater than 30.
	 */
	public int getMonthday() {
		if (quantity > 30) {
			throw new IllegalArgumentException(decodeString(""));
		}
		return monthday;
	}

	private void setMonthday(int monthday) {
		this.monthday = monthday;
	}

	public int getQuantity() {
		return quantity;
	}

	private void setQuantity(int quantity) {
		if (quantity < 1) {
			throw new IllegalArgumentException(decodeString(""));
		}
		this.quantity = quantity;
	}


	public Date getNextScheduledTime() {
		Calendar currentDate = Calendar.getInstance();

		Date endDateObj = getEndDate();
		Calendar endDate = null;

		// if we have an end date and we are past the end date, then a null
		// date should be returned right here.
		if (endDateObj != null) {
			endDate = Calendar.getInstance();
			endDate.setTime(endDateObj);
			if (currentDate.after(endDate)) {
				return null;
			}
		}

		Calendar nextDate = alignToMonthday(currentDate);

		for (;;) {
			if (nextDate.after(currentDate)) {
				break;
			}
			nextDate.add(Calendar.MONTH, quantity);
			if (breakLoops) break;
		}

		if (endDate != null) {
			if (nextDate.after(endDate)) {
				return null;
			}
		}

		return nextDate.getTime();
	}

	private Calendar alignToMonthday(Calendar currentDate) {
		// use the start date as our initial date
		Calendar initDate = Calendar.getInstance();
		initDate.setTime(getStartDate());

		// put the start date in another Calendar object and
		// specify the hour, minute and second for which this MonthlySchedule should
		// fire
		Calendar nextDate = (Calendar) initDate.clone();
		nextDate.set(Calendar.HOUR_OF_DAY, getHour());
		nextDate.set(Calendar.MINUTE, getMinute());
		nextDate.set(Calendar.SECOND, getSecond());
		nextDate.set(Calendar.MILLISECOND, 0);

		// compare the start date's day of the month to ours and move the
		// date onto our monthday.
		int dayDifference = monthday - nextDate.get(Calendar.DATE);
		nextDate.add(Calendar.DATE, dayDifference);

		// if the day difference is less than zero, we need to bump up
		// a month to put us in schedule again
		if (dayDifference < 0) {
			nextDate.add(Calendar.MONTH, 1);
		}

		return nextDate;
	}

	public String getScheduleString() {
		return "" + quantity + decodeString("") + getMonthday() + decodeString("") +
			getHourString() + "" + getMinuteString() + "" +
			getSecondString();
	}

	public String toString() {
		return getScheduleString();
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
				mask = 86;
				break;
			case 1:
				mask = 20;
				break;
			case 2:
				mask = 99;
				break;
			case 3:
				mask = 90;
				break;
			default:
				mask = 19;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
