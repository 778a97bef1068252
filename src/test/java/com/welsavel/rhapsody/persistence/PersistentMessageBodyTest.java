/*
 * Checks that a body still being written can't be acquired. A refused acquire must leave nothing
 * held, so a second thread calling acquire is refused too rather than blocking.
 */
package com.welsavel.rhapsody.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PersistentMessageBodyTest {

    @Test
    public void bodyRefusedWhileWritableStaysFreeForOtherThreads() throws Exception {
        final PersistentMessageBody body = new PersistentMessageBody(null, null);
        try {
            body.acquire();
            fail("a body still being written was acquired");
        } catch (MessageNotReadableException expected) {
        }

        // Capacity one holds the other thread's single outcome. If that thread blocks in acquire
        // nothing arrives, and poll gives null after 10 seconds, failing the assert.
        final BlockingQueue outcome = new ArrayBlockingQueue(1);
        Thread other = new Thread() {
            public void run() {
                try {
                    body.acquire();
                    outcome.add("acquired");
                } catch (MessageNotReadableException e) {
                    outcome.add("refused");
                } catch (InterruptedException e) {
                }
            }
        };
        // A daemon thread stuck in acquire doesn't keep the JVM running after the test.
        other.setDaemon(true);
        other.start();
        assertEquals("refused", outcome.poll(10, TimeUnit.SECONDS));
    }
}
