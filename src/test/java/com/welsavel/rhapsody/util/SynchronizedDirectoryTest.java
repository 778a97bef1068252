/*
 * Checks that a thread holding a read lock can take the write lock once the only other reader lets
 * go. The main thread starts reading, starts a second reader, waits until it is reading, then asks
 * to write.
 */
package com.welsavel.rhapsody.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class SynchronizedDirectoryTest {

    @Test(timeout = 10000)
    public void readerTakesTheWriteLockOnceTheOtherReaderFinishes() throws Exception {
        SynchronizedDirectory directory = new SynchronizedDirectory();
        Thread writer = Thread.currentThread();
        AtomicBoolean reading = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            directory.beforeReading();
            reading.set(true);
            // Spins until the main thread is blocked in beforeWriting, so the read lock is
            // released while a writer is waiting. The timeout fails the test if the write never
            // goes ahead.
            while (writer.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            directory.afterReading();
        });
        directory.beforeReading();
        reader.start();
        while (!reading.get()) {
            Thread.onSpinWait();
        }
        directory.beforeWriting();
        directory.afterWriting();
        directory.afterReading();
        reader.join();
    }
}
