/*
 * Defines seven fixed weekday instances, each holding a label, a zero-based position (Monday 0 to
 * Sunday 6) and the matching java.util.Calendar day constant. Each constructor call registers its
 * instance in three static lookups, so valueOf can find a day by its lowercased label or by a
 * Calendar's DAY_OF_WEEK, and the next/previous methods can step through positions. The day-count
 * methods measure forward distance with wrap-around and give 7, not 0, for the same day.
 */
package com.welsavel.rhapsody.schedule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the seven days of the week.
 * 
 */
public final class Weekday {
    // Caches for string/Calendar lookups
    private static final Map nameMap = new HashMap();
    /**
     * The lookups must be declared above the constants: static initializers run in text order, so
     * the constructors would otherwise find these fields null.
     */
    private static final Map calendarDayMap = new HashMap();
    private static final Weekday[] byIndex = new Weekday[7];
    private String label;
    private int index;
    private int calendarDay;

    private Weekday(String label, int index, int calendarDay) {
        this.label = label;
        this.index = index;
        this.calendarDay = calendarDay;
        // Labels are stored lowercased and valueOf(String) lowercases its input, so a lookup
        // matches in any letter case.
        nameMap.put(label.toLowerCase(), this);
        calendarDayMap.put(new Integer(calendarDay), this);
        byIndex[index] = this;
    }

    public static final Weekday MONDAY = new Weekday(xorText(""), 0,
            Calendar.MONDAY);
    public static final Weekday TUESDAY = new Weekday(xorText(""), 1,
            Calendar.TUESDAY);
    public static final Weekday WEDNESDAY = new Weekday(xorText(""), 2,
            Calendar.WEDNESDAY);
    public static final Weekday THURSDAY = new Weekday(xorText(""), 3,
            Calendar.THURSDAY);
    public static final Weekday FRIDAY = new Weekday(xorText(""), 4,
            Calendar.FRIDAY);
    public static final Weekday SATURDAY = new Weekday(xorText(""), 5,
            Calendar.SATURDAY);
    public static final Weekday SUNDAY = new Weekday(xorText(""), 6,
            Calendar.SUNDAY);

    private static final int daysInWeek = 7;

    public static Weekday valueOf(String weekday) {
        if (weekday == null) {
            throw new NullPointerException(xorText(""));
        }

        // A label that no constant registered gives null here and is reported as an illegal
        // argument rather than returned.
        Weekday tmpDay = (Weekday) nameMap.get(weekday.toLowerCase());
        if (tmpDay == null) {
            throw new IllegalArgumentException(xorText("") + weekday
                    + "");
        }

        return tmpDay;
    }

    public static Weekday valueOf(Calendar day) {
        if (day == null) {
            throw new NullPointerException(xorText(""));
        }

        // Only DAY_OF_WEEK is read, so the date and time of the given Calendar do not matter.
        Weekday tmpDay = (Weekday) calendarDayMap.get(new Integer(day
                .get(Calendar.DAY_OF_WEEK)));
        if (tmpDay == null) {
            throw new IllegalArgumentException(xorText("")
                    + day.get(Calendar.DAY_OF_WEEK));
        }

        return tmpDay;
    }

    String getLabel() {
        return this.label;
    }

    int getIndex() {
        return this.index;
    }

    int getCalendarDay() {
        return this.calendarDay;
    }

    /**
     * Gets the number of DAYS from this weekday to another weekday. For
     * example, it would return 2 for MONDAY.getDaysUntil(WEDNESDAY), and 4 for
     * FRIDAY.getDaysUntil(TUESDAY).
     */
    public int getDaysUntil(Weekday when) {
        // Returns a value from 1 to 7; the same day gives 7 rather than 0, e.g.
        // WEDNESDAY.getDaysUntil(WEDNESDAY) is 7 - 2 + 2 = 7, and FRIDAY to TUESDAY is 7 - 4 + 1 =
        // 4.
        int intWhen = when.getIndex();
        if (this.getIndex() < intWhen) {
            return intWhen - this.getIndex();
        }
        return daysInWeek - this.getIndex() + intWhen;
    }

    /**
     * Gets the number of DAYS from another weekday to this weekday. For
     * example, it would return 4 for TUESDAY.getDaysSince(FRIDAY).
     */
    public int getDaysSince(Weekday when) {
        int daysUntil = this.getDaysUntil(when);
        // Since getDaysUntil gives 1 to 7, the result is also 1 to 7, with the same day kept at 7;
        // e.g. TUESDAY.getDaysSince(FRIDAY): days until is 3, so 7 - 3 = 4.
        return (daysUntil == daysInWeek) ? daysInWeek : daysInWeek - daysUntil;
    }

    /**
     * Returns the next weekday after this one. For example, it would return
     * MONDAY for SUNDAY.getNextWeekday().
     */
    public Weekday getNextWeekday() {
        // The modulo wraps SUNDAY's index 6 to index 0.
        return byIndex[(this.getIndex() + 1) % daysInWeek];
    }

    /**
     * Returns the previous weekday before this one. For example, it would
     * return SUNDAY for MONDAY.getPreviousWeekday().
     */
    public Weekday getPreviousWeekday() {
        // Tested explicitly because in Java -1 % 7 is -1, which would be an invalid array index.
        return byIndex[(this.getIndex() == 0) ? daysInWeek - 1
                : this.getIndex() - 1];
    }

    public String toString() {
        return this.getLabel();
    }

    /**
     * Decodes an XOR-encoded string literal.
     */
    private static String xorText(String unencoded) {
        // Each character is XORed with a key that repeats every five positions; an empty input is
        // returned unchanged.
        if (unencoded.length() == 0) return unencoded;
        char[] decoded = unencoded.toCharArray();
        int decodedLen = decoded.length;

        int i = 0;
        do {
            int opVal = 0;
            switch (i % 5) {
            case 0:
                opVal = 24;
                break;
            case 1:
                opVal = 87;
                break;
            case 2:
                opVal = 31;
                break;
            case 3:
                opVal = 96;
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
