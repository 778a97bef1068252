package com.welsavel.rhapsody.schedule;

import java.util.Calendar;
import java.util.Date;

public class WeeklySchedule extends CalendarSchedule {
    private Weekday weekday;

    private int quantity;

    public WeeklySchedule(Weekday weekday, int quantity, int hour,
            int minuteOfHour) {
        this(weekday, quantity, hour, minuteOfHour, 0);
    }

    public WeeklySchedule(Weekday weekday, int quantity, int hour,
            int minuteOfHour, int secondOfMinute) {
        super(hour, minuteOfHour, secondOfMinute);

        this.setWeekday(weekday);
        this.setQuantity(quantity);

        /*
         * Set to today. Change the start and end dates on the schedule if you
         * want this to begin at some future time.
         */
        this.setStartDate(Calendar.getInstance().getTime());
    }

    public int getQuantity() {
        return this.quantity;
    }

    public void setQuantity(int quantity) {
        if (quantity < 1) {
            throw new IllegalArgumentException(xorText(""));
        }
        this.quantity = quantity;
    }

    public Weekday getWeekday() {
        return this.weekday;
    }

    public void setWeekday(Weekday weekday) {
        this.weekday = weekday;
    }

    public Date getNextScheduledTime() {
        // Determine the current time in the local timezone.
        Calendar currentTime = Calendar.getInstance();

        // if the current time is after the end date, return null
        Date endDate = this.getEndDate();
        Calendar endCal = null;
        if (endDate != null) {
            endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            if (currentTime.after(endCal)) {
                return null;
            }
        }

        Calendar nextTime = this.alignToWeekday(currentTime);

        /*
         * Advance by the configured number of weeks until the time lies in
         * the future.
         */
        while (!nextTime.after(currentTime)) {
            nextTime.add(Calendar.WEEK_OF_YEAR, this.quantity);

            if (AbstractSchedule.breakLoops)
                break;
        }

        // Return null if the next time is after the set end date.
        if (endCal != null && nextTime.after(endCal)) {
            return null;
        }

        return nextTime.getTime();
    }

    /**
     * Returns the start date moved forward to this schedule's weekday, at the
     * configured time of day.
     */
    private Calendar alignToWeekday(Calendar now) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(this.getStartDate());

        /*
         * Set up a Calendar instance using the start date and set the time to
         * its equivalent settings in this object.
         */
        Calendar cal = (Calendar) startDate.clone();
        cal.set(Calendar.HOUR_OF_DAY, this.getHour());
        cal.set(Calendar.MINUTE, this.getMinute());
        cal.set(Calendar.SECOND, this.getSecond());
        cal.set(Calendar.MILLISECOND, 0);

        /*
         * If the weekdays don't match, adjust the cal to be on the same
         * weekday as this object.
         */
        Weekday calWeekday = Weekday.valueOf(cal);
        if (!this.weekday.equals(Weekday.valueOf(cal))) {
            cal.add(Calendar.DAY_OF_MONTH, calWeekday.getDaysUntil(this.weekday));
        }

        return cal;
    }

    public String getScheduleString() {
        String helper = "" + this.quantity;
        helper += xorText("") + this.weekday.toString();
        helper += xorText("") + this.getHourString();
        helper += "" + this.getMinuteString();
        helper += "" + this.getSecondString();

        return helper;
    }

    /**
     * Decodes an XOR-encoded string literal.
     */
    private static String xorText(String unencoded) {
        if (unencoded.length() == 0) return unencoded;
        char[] decoded = unencoded.toCharArray();
        int decodedLen = decoded.length;

        int i = 0;
        do {
            int opVal = 0;
            switch (i % 5) {
            case 0:
                opVal = 16;
                break;
            case 1:
                opVal = 86;
                break;
            case 2:
                opVal = 123;
                break;
            case 3:
                opVal = 91;
                break;
            default:
                opVal = 19;
                break;
            }
            decoded[i] ^= opVal;
            i++;
        } while (i < decodedLen);

        return new String(decoded);
    }
}
