/*
 * Checks three FastQueue behaviours. It must keep first-in first-out order while growing well past
 * its starting capacity of 4 after an earlier pop. peek on an empty queue must throw
 * NoSuchElementException, and pop must block until another thread pushes.
 */
package com.welsavel.rhapsody.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

public class FastQueueTest {

    @Test
    public void keepsFifoOrderWhenGrowingAndShrinkingAroundTheEnd() throws InterruptedException {
        FastQueue queue = new FastQueue(4);
        queue.push("a");
        queue.push("b");
        assertEquals("a", queue.pop());
        // Twenty pushes on top of the one held item go far past the capacity of 4 given at
        // construction. "b" must still come out before 0 to 19.
        for (int i = 0; i < 20; i++) {
            queue.push(Integer.valueOf(i));
        }
        assertEquals("b", queue.pop());
        for (int i = 0; i < 20; i++) {
            assertEquals(Integer.valueOf(i), queue.pop());
        }
        assertTrue(queue.isEmpty());
    }

    @Test(expected = NoSuchElementException.class)
    public void peekOnEmptyQueueFails() {
        new FastQueue().peek();
    }

    @Test
    public void popWaitsForAPush() throws Exception {
        final FastQueue queue = new FastQueue();
        Thread producer = new Thread() {
            public void run() {
                try {
                    // The sleep gives the main thread time to reach pop on the empty queue, so pop
                    // has to wait for the push.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                queue.push("late");
            }
        };
        producer.start();
        assertEquals("late", queue.pop());
        producer.join();
    }
}
