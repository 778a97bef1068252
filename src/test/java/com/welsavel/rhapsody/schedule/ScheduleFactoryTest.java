/*
 * Checks ScheduleFactory's daily and monthly schedules. A Tuesdays-only daily schedule started on
 * a Monday must next run the following day at 12:00. A monthly schedule for day 31 must keep 31.
 */
package com.welsavel.rhapsody.schedule;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class ScheduleFactoryTest {

    @Test
    public void dailyScheduleRunsOnItsWeekdayOnly() {
        WeekdaySet tuesdays = new WeekdaySet();
        tuesdays.addWeekday(Weekday.TUESDAY);
        Schedule schedule = ScheduleFactory.getInstance().createDailySchedule(1, tuesdays, 12, 0);
        Calendar monday = Calendar.getInstance();
        monday.clear();
        // clear() zeroes the time of day, so the start is midnight on the 7th, a Monday. The next
        // Tuesday at hour 12 is then the 8th.
        monday.set(2030, Calendar.JANUARY, 7);
        ((DailySchedule) schedule).setStartDate(monday.getTime());

        Calendar next = Calendar.getInstance();
        next.setTime(schedule.getNextScheduledTime());
        assertEquals(8, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void monthlyScheduleKeepsTheLastDayOfALongMonth() {
        Schedule schedule = ScheduleFactory.getInstance().createMonthlySchedule(1, 31, 12, 0);
        assertEquals(31, ((MonthlySchedule) schedule).getMonthday());
    }
}
