/*
 * Checks that setting the interval of a TimedCollateCountChangeListener passes the count collated
 * so far to the wrapped listener at once, rather than after the 60-second interval; the latch
 * waits at most 10 seconds, and cleanup runs even if that wait fails.
 */
package com.welsavel.rhapsody.counter;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimedCollateCountChangeListenerTest {

    @Test
    public void newIntervalPassesOnTheCollatedCountsAtOnce() throws Exception {
        final CountDownLatch passedOn = new CountDownLatch(1);
        TimedCollateCountChangeListener collator = new TimedCollateCountChangeListener(new CountChangeListener() {
            public void countChanged(String counter, long oldCount, long newCount) {
                passedOn.countDown();
            }
        }, 60000L);
        try {
            collator.countChanged("route", 0L, 1L);
            collator.setInterval(60000L);
            assertTrue(passedOn.await(10, TimeUnit.SECONDS));
        } finally {
            collator.cleanup();
        }
    }
}
