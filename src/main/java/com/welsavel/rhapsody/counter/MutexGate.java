package com.welsavel.rhapsody.counter;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

/**
 * This class is a gate object that you can block on for a specific time
 * period.  There is no reentrant lock behavior.
 */

final class MutexGate {
    private final Mutex mutex = new Mutex();

    MutexGate() {
        try {
            mutex.acquire();
        } catch (InterruptedException ie) {
        }
    }

    private void tryAcquire(long timeout)
        throws InterruptedException
    {
        mutex.attempt(timeout);
    }

    private void release() {
        mutex.release();
    }

    static void awaitAcquire(MutexGate g, long interval)
        throws InterruptedException
    {
        g.tryAcquire(interval);
    }

    static void releaseGate(MutexGate g) {
        g.release();
    }
}
