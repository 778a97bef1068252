/*
 * Reads scheduling settings from a Configuration, builds a Schedule through ScheduleFactory, and
 * registers a new ArchiveStatsTask with ScheduleManager to run on that schedule. configure is the
 * only entry point that does work. The logger field is also reachable from other code in the
 * package through getLogger. A missing frequency, a frequency with no time period, or a failed
 * schedule creation each logs a warning and registers no task.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.schedule.Frequency;
import com.welsavel.rhapsody.schedule.Schedule;
import com.welsavel.rhapsody.schedule.ScheduleCreationFailedException;
import com.welsavel.rhapsody.schedule.ScheduleFactory;
import com.welsavel.rhapsody.schedule.ScheduleManager;
import com.welsavel.rhapsody.schedule.Weekday;
import com.welsavel.rhapsody.schedule.WeekdaySet;
import com.welsavel.rhapsody.util.Configuration;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class ArchiveStatsScheduler {

	public static final String ARCHIVE_STATS_FREQUENCY_PERIOD_KEY = "";
	public static final String ARCHIVE_STATS_FREQUENCY_WEEKDAYS_KEY = "";
	public static final String ARCHIVE_STATS_FREQUENCY_WEEKDAY_KEY = "";
	public static final String ARCHIVE_STATS_FREQUENCY_MONTHDAY_KEY = "";
	public static final String ARCHIVE_STATS_FREQUENCY_RUNTIME_KEY = "";
	public static final String ARCHIVE_STATS_START_DATE_KEY = "";
	public static final String ARCHIVE_STATS_END_DATE_KEY = "";
	private static final String loggerKey = "";
	private static final String scheduleKey = "";
	private static final String configKey = "";

	/**
	 * Per-instance logger; getLogger hands it to other code in this package.
	 */
	private Logger logger = LogManager.getInstance().getLogInstance(decodeString(""));

	public ArchiveStatsScheduler() {
	}

	public void configure(Configuration configuration) {
		String frequency = configuration.get(decodeString(""), decodeString(""));
		String scheduleEnd = configuration.get(decodeString(""), decodeString(""));
		String scheduleStart = configuration.get(decodeString(""), decodeString(""));
		Calendar cal = Calendar.getInstance();
		// Each entry is cast to String and passed to Weekday.valueOf, so the list must hold
		// weekday names; a null list leaves the WeekdaySet empty.
		Collection configDays = configuration.getAsList(decodeString(""));
		WeekdaySet days = new WeekdaySet();
		if (configDays != null) {
			Iterator itr = configDays.iterator();
			while (itr.hasNext()) {
				String day = (String) itr.next();
				days.addWeekday(Weekday.valueOf(day));
			}
		}

		// Defaults come from the current date: the weekday falls back to today's Weekday, and the
		// month day to Calendar field 5, which is DAY_OF_MONTH.
		Weekday weekday = Weekday.valueOf(configuration.get(decodeString(""), Weekday.valueOf(cal).toString()));
		int monthDay = configuration.getAsInt(decodeString(""), cal.get(5));
		// Without a frequency nothing is scheduled, and only a warning is logged.
		if (frequency == null) {
			logger.warn(decodeString(""));
		} else {
			try {
				Frequency schedulerFrequency = Frequency.valueOf(frequency);
				// A Frequency with no time period is also treated as unschedulable and is skipped
				// with a warning.
				if (schedulerFrequency.getTimePeriod() == null) {
					logger.warn(decodeString(""));
				} else {
					Schedule schedule = ScheduleFactory.getInstance().createSchedule(schedulerFrequency, days, weekday, monthDay, scheduleStart, scheduleEnd, null);
					ArchiveStatsTask statsTask = new ArchiveStatsTask(this);
					ScheduleManager.getInstance().addScheduledTask(statsTask, schedule);
				}
			} catch (ScheduleCreationFailedException sx) {
				// Only ScheduleCreationFailedException is caught; its message is logged between
				// two fixed strings.
				logger.warn(new StringBuffer().append(decodeString("")).append(sx.getMessage()).append(decodeString("")).toString());
			}
		}

	}

	/**
	 * Package-level static accessor for the private logger of the given instance.
	 */
	static Logger getLogger(ArchiveStatsScheduler ass) {
		return ass.logger;
	}

	/**
	 * Returns empty input unchanged; otherwise it XORs character i with key[i % 5], so applying it
	 * twice restores the input. The single-character branch gives the same result as the loop.
	 */
	private static String decodeString(String value) {
		if (value.length() == 0) return value;
		int key[] = {
			117, 80, 112, 121, 107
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
