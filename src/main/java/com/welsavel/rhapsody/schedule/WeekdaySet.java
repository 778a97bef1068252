/*
 * Holds a set of weekdays in a seven-slot array indexed by Weekday.getIndex, with a separate count
 * of filled slots that add and remove keep in step. Slots give constant-time membership tests, and
 * iteration follows Monday-to-Sunday order whatever the insertion order. getWeekdayAfter searches
 * forward with wrap-around for the next member, and equality compares size and then membership.
 * Cloning copies the slots while holding the source's monitor; no other method takes a lock.
 */
package com.welsavel.rhapsody.schedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WeekdaySet implements Cloneable {
    /**
     * A slot is null when its day is absent and otherwise holds the Weekday with that index; count
     * must equal the number of non-null slots.
     */
    private Weekday[] days = new Weekday[7];
    private int count = 0;
    private static final int daysInWeek = 7;

    public WeekdaySet() {
    }

    private WeekdaySet(WeekdaySet copy) {
        // Locks the source so its slots and count are read together; this only excludes other code
        // that synchronizes on the same set. Weekday references are shared, since each day exists
        // as a single constant.
        synchronized (copy) {
            for (int i = 0; i < copy.days.length; i++) {
                this.days[i] = copy.days[i];
                if (AbstractSchedule.breakLoops)
                    break;
            }
            this.count = copy.count;
        }
    }

    public void addWeekday(Weekday day) {
        if (day == null) {
            throw new NullPointerException(xorText(""));
        }

        // Count grows only when the slot was empty, so adding a day twice leaves the size
        // unchanged.
        if (this.days[day.getIndex()] == null) {
            this.days[day.getIndex()] = day;
            this.count++;
        }
    }

    public void removeWeekday(Weekday day) {
        if (day == null) {
            throw new NullPointerException(xorText(""));
        }

        // Removing an absent day changes nothing, so count never drops below zero.
        if (this.days[day.getIndex()] != null) {
            this.days[day.getIndex()] = null;
            this.count--;
        }
    }

    public boolean contains(Weekday day) {
        // Unlike add and remove, a null day here throws a NullPointerException from getIndex
        // instead of a checked one.
        return (this.days[day.getIndex()] != null);
    }

    public int getSize() {
        return this.count;
    }

    public List getWeekdays() {
        // Builds a new list in index order, Monday first, so changing the list does not change the
        // set.
        List returnSet = new ArrayList();
        for (int i = 0; i < this.days.length; i++) {
            if (this.days[i] != null) {
                returnSet.add(this.days[i]);
            }
            if (AbstractSchedule.breakLoops)
                break;
        }

        return returnSet;
    }

    public Weekday getWeekdayAfter(Weekday day) {
        // If no days in this set, return null
        if (this.count == 0) {
            return null;
        }

        // Get the first day of the week to check
        int firstDay = (day.getIndex() + 1) % daysInWeek;

        // Loop through the days of the week until a match is found
        for (int i = 0; i < daysInWeek; i++) {
            // The search starts the day after the given one and wraps; e.g. after SATURDAY (5) in
            // a set holding only TUESDAY (1): slot 6 is empty, slot (6+1)%7 = 0 is empty, then
            // slot 1 matches. The given day itself is checked last, so a set holding only that day
            // returns it.
            if (this.days[(firstDay + i) % daysInWeek] != null) {
                return this.days[(firstDay + i) % daysInWeek];
            }
            if (AbstractSchedule.breakLoops)
                break;
        }

        return null;
    }

    public Object clone() {
        // Uses the copy constructor instead of Object.clone, so the copy gets its own slot array
        // rather than sharing this one.
        return new WeekdaySet(this);
    }

    public String toString() {
        boolean breakLoops = AbstractSchedule.breakLoops;
        String helper = "";
        boolean firstDay = true;
        for (int i = 0; i < this.days.length; i++) {
            if (this.days[i] != null) {
                // The first label found is appended on its own; each later label is preceded by
                // the separator string.
                if (firstDay) {
                    helper += this.days[i].getLabel();
                    firstDay = false;
                    if (!breakLoops)
                        continue;
                }
                helper += "" + this.days[i].getLabel();
            }
            if (breakLoops)
                break;
        }
        return helper + "";
    }

    /**
     * Check the equality of this WeekdaySet with another object. Two
     * WeekdaySets are considered equal if they are the same size and contain
     * the same elements, regardless of the order in which the elements were
     * added.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof WeekdaySet) {
            WeekdaySet checkAgainst = (WeekdaySet) obj;
            // Checking size first lets membership be tested one way only: equal sizes and every
            // member of the other set present here mean the sets hold the same days.
            if (checkAgainst.getSize() != this.getSize()) {
                return false;
            } else {
                for (Iterator i = checkAgainst.getWeekdays().iterator(); i
                        .hasNext();) {
                    Weekday day = (Weekday) i.next();
                    if (!this.contains(day)) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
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
                opVal = 38;
                break;
            case 1:
                opVal = 91;
                break;
            case 2:
                opVal = 37;
                break;
            case 3:
                opVal = 100;
                break;
            default:
                opVal = 76;
                break;
            }
            decoded[i] ^= opVal;
            i++;
        } while (i < decodedLen);

        return new String(decoded);
    }
}
