package com.welsavel.rhapsody.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar that is set to a time in milliseconds and then read field by
 * field, reused to format time stamps without making new objects.
 */
public class CalendarClock extends GregorianCalendar {

	/**
	 * @param zone the time zone, or null for the default one
	 */
	public CalendarClock(TimeZone zone) {
		super(zone == null ? TimeZone.getDefault() : zone);
	}

	public void mySetTime(long millis) {
		setTimeInMillis(millis);
	}
}
