package com.welsavel.rhapsody.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>A schedule for situations where a request must be carried out on
 * certain days of the week at a certain time of the day.</p>
 */
public class DailySchedule extends CalendarSchedule {

	// declare a private Set containing the Weekdays on which this
	// schedule is to be applied
	private WeekdaySet weekdays;

	/**
	 * <p>Creates a new schedule object representing one or more days of
	 * the week along with a time of day.</p>
	 *
	 * @param weekdays the days on which to make the request.
	 * @param hour hour of day, as a 24-hour number between 0 and 23.
	 * @param minute minute of the hour.
	 * @throws NullPointerExcpetion if the specified Set of Weekdays is null.
	 * @throws IllegalArgumentException if the specified set of Weekdays is
	 * 		empty or if the specified hour or minute fall outside appropriate
	 * 		ranges.
	 */
	public DailySchedule(WeekdaySet weekdays, int hour, int minute) {
		this(weekdays, hour, minute, 0);
	}

	/**
	 * <p>Creates a new schedule object representing one or more days of
	 * the week along with a time of day.</p>
	 *
	 * @param weekdays the days on which to make the request.
	 * @param hour hour of day, as a 24-hour number between 0 and 23.
	 * @param minute minute of the hour.
	 * @param second second of the minute.
	 * @throws NullPointerExcpetion if the specified Set of Weekdays is null.
	 * @throws IllegalArgumentException if the specified set of Weekdays is
	 * 		empty or if the specified hour, minute or second fall outside
	 * 		appropriate ranges.
	 */
	public DailySchedule(WeekdaySet weekdays, int hour, int minute, int second) {
		super(hour, minute, second);

		setWeekdays(weekdays);
	}

	private void setWeekdays(WeekdaySet weekdays) {
		if (weekdays == null) {
			throw new NullPointerException(decodeString(""));
		}
		if (weekdays.getSize() == 0) {
			throw new IllegalArgumentException(decodeString(""));
		}
		this.weekdays = (WeekdaySet) weekdays.clone();
	}

	/**
	 * <p>Returns a copy of the WeekdaySet instance associated with this
	 * DailySchedule object. The result of this method is always a new
	 * object that is a copy of the one managed internally.</p>
	 */
	public WeekdaySet getWeekdays() {
		return (WeekdaySet) weekdays.clone();
	}

	public Date getNextScheduledTime() {
		Calendar now = Calendar.getInstance();

		Date startDateObj = getStartDate();
		Date endDateObj = getEndDate();
		// create two Calendar instances we can use to tell what the current time
		// is and do comparisons with.


		Calendar endDate = null;

		if (startDateObj != null) {
			Calendar startDate = Calendar.getInstance();
			startDate.setTime(startDateObj);
			if (startDate.after(now)) {
				now = startDate;
			}
		}

		if (endDateObj != null) {
			endDate = Calendar.getInstance();
			endDate.setTime(endDateObj);
			if (now.after(endDate)) {
				return null;
			}
		}

		// if we have gotten here, we know that the current time is after the
		// specified start date, if any, and before the specified end date, if     
		// any. Let's figure out the next scheduled time moment now.

		// first, we need to take the next hours, minutes, and seconds to represent
		// the current day
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, getHour());
		next.set(Calendar.MINUTE, getMinute());
		next.set(Calendar.SECOND, getSecond());
		next.set(Calendar.MILLISECOND, 0);

        Weekday nextWeekday = Weekday.valueOf(next);
		// loop over until we find our next combination of scheduled weekday and
		// time that is after the current time
		while (!next.after(now) || !weekdays.contains(nextWeekday)) {
			Weekday followingWeekday = weekdays.getWeekdayAfter(nextWeekday);
			next.add(Calendar.DATE, nextWeekday.getDaysUntil(followingWeekday));
			nextWeekday = followingWeekday;
			if (breakLoops) break;
		}

		if (endDate != null) {
			if (next.after(endDate)) {
				return null;
				}
		}

		return next.getTime();
	}

	public String getScheduleString() {
		return decodeString("") + weekdays.toString() + decodeString("") + getHourString() + "" +
			getMinuteString() + "" + getSecondString();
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
				mask = 95;
				break;
			case 1:
				mask = 86;
				break;
			case 2:
				mask = 83;
				break;
			case 3:
				mask = 27;
				break;
			default:
				mask = 14;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
