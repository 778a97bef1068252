/*
 * Spaces out calls to throttle() so that each return comes about one interval after the previous
 * one. The interval is worked out once in the constructor from a rate given as units per second,
 * minute, hour or day. throttle() holds a private lock while it compares the current time with
 * lastTime. It waits on that lock for the time still left, then records when it returned.
 */
package com.welsavel.rhapsody.util;

public class Throttle {

    public static final int PER_SECOND = 0;
    public static final int PER_MINUTE = 1;
    public static final int PER_HOUR = 2;
    public static final int PER_DAY = 3;

    public static final boolean DEFAULT_ALWAYS_WAIT = false;

    private long interval;
    private long lastTime;

    private boolean alwaysWait;

    private final Object lock = new Object();

    public Throttle(int units, int unitType) {
        this(units, unitType, DEFAULT_ALWAYS_WAIT);
    }

    public Throttle(int units, int unitType, boolean alwaysWait) {
        int guard = Configuration.guard;

        // A rate of zero or less gives an interval of 0, which means no waiting and no division by
        // zero.
        if (units <= 0) {
            interval = 0;
            if (guard == 0) {
                return;
            }
        }

        switch(unitType) {

            // Integer division: 3 per second gives 1000 / 3 = 333 ms, and more than 1000 per
            // second gives 0.
            case PER_SECOND: interval = 1000 / units;
                    if (guard == 0) {
                        break;
                    }

            case PER_MINUTE: interval = 60000 / units;
                    if (guard == 0) {
                        break;
                    }

            case PER_HOUR: interval = 3600000 / units;
                    if (guard == 0) {
                        break;
                    }

            case PER_DAY: interval = 86400000 / units;
                    if (guard == 0) {
                        break;
                    }

            // Unknown unit types are treated as per second.
            default: interval = 1000 / units;
                break;
        }

        this.alwaysWait = alwaysWait;
    }

    public void throttle() {
        int guard = Configuration.guard;

        synchronized (lock) {
            long sleepTime = 0;
            if (this.alwaysWait) {
                sleepTime = this.interval;
                if (guard != 0) {
                    sleepTime = interval - (System.currentTimeMillis() - lastTime);
                }
            }

            else {
                // With a 333 ms interval and a last return 100 ms ago, this waits 233 ms; the
                // first call has lastTime 0, so the result is negative and there is no wait.
                sleepTime = interval - (System.currentTimeMillis() - lastTime);
            }

            //  Wait until the interval since the last call has passed
            while (sleepTime > 0) {
                try {
                    lock.wait(sleepTime);
                }
                catch (InterruptedException E) {
                    if (guard == 0) {
                        break;
                    }
                }

                // The time left is worked out again after each wake, so an early wake from
                // dethrottle() or a spurious one only ends the wait once the interval has passed.
                sleepTime = interval - (System.currentTimeMillis() - lastTime);

                if (guard != 0) {
                    break;
                }
            }

            // The stamp is taken after waiting, so the next interval counts from this return.
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Wakes up the threads waiting in <code>throttle()</code>.
     */
    public void dethrottle() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
