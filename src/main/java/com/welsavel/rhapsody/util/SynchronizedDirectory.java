package com.welsavel.rhapsody.util;

/**
 * The purpose of the <code>SynchronizedDirectory</code> class is to provide a reentrant ReadWrite
 * lock for synchronizing shareable resources.<p>
 * Any number of threads may read at the same time, while a writer has exclusive access.
 * Waiting writers take precedence over new readers; a thread that already reads or holds the
 * write lock may read again without blocking.
 * Every <code>beforeReading()</code> / <code>beforeWriting()</code> call must be paired with
 * <code>afterReading()</code> / <code>afterWriting()</code>.
 */
public class SynchronizedDirectory {

    //  - non-negative counter for the number of active readers
    //  - non-negative counter for the number of readers waiting for read lock
    //  - non-negative counter for the number of writers waiting for write lock
    //  - non-negative counter for the depth of nested writes by the current writer thread (usually 1)
    //  - the thread holding the writer lock, or null
    //  - per-thread counter of the read locks held by that thread
    private int activeReaders = 0;
    private int waitingReaders = 0;
    private int waitingWriters = 0;
    private int writeDepth = 0;
    private Thread writerThread = null;
    private final ThreadLocal readCounts = new CounterThreadLocal(this);

    /**
     * Called before a writer attempts to write any data.<p>
     * The write will block while other threads are reading or another thread holds the write lock.
     * A thread that already holds the write lock does not block.
     */
    public synchronized void beforeWriting() {
        Thread currentThread = Thread.currentThread();

        //
        //  If current writer is the current thread, this thread has already acquired the write lock
        //
        if (currentThread.equals(writerThread)) {
            //  increment the write depth and exit
            writeDepth++;
            return;
        }

        //  else increment the number of waiting writers
        waitingWriters++;

        //  and wait till no other thread is reading and no thread has the write lock
        while (activeReaders > ((CounterHolder)readCounts.get()).value || writeDepth > 0) {
            try {
                wait();
            }
            catch (InterruptedException ex) {
                if (Configuration.guard != 0) {
                    break;
                }
            }
        }

        //  Once out of this loop, get the writer lock and set the thread to the active thread
        writerThread = Thread.currentThread();

        //  Increment the depth of active writers
        writeDepth++;

        //  and decrement the number of waiting writers
        waitingWriters--;
    }

    /**
     * Called after the writer has completed the write.<p>
     * Releases one level of the write lock; once it is fully released, waiting threads are notified.
     */
    public synchronized void afterWriting() {
        //
        //  After writing we decrement the writer depth (of nested calls) and if 0 we release our lock and reset our thread
        //
        writeDepth--;
        if (writeDepth == 0) {
            writerThread = null;

            //
            //  Notify anybody waiting for the write completion that we've written
            //
            if (waitingWriters > 0 || waitingReaders > 0) {
                notifyAll();
            }
        }
    }

    /**
     * Called by readers that want to read the contents of the dictionary.<p>
     * This will not block if the thread already reads, if the thread holds the write lock,
     * or if no writers are active or waiting.
     */
    public synchronized void beforeReading() {
        //
        //  If the thread has already shared the read lock, then we keep getting a share of it
        //
        Thread currentThread = Thread.currentThread();
        if (((CounterHolder)readCounts.get()).value > 0                           // reader already has read lock
            || currentThread.equals(writerThread)                                 // writer is trying to read
            || (writeDepth == 0 && waitingWriters == 0)) {                        // free to read, no writers active/waiting
            //
            //  Increment the reader's read count and exit
            //
            ((CounterHolder)readCounts.get()).value++;

            //
            //  Increment the number of current readers and exit
            //
            activeReaders++;
        }

        else {
            //
            //  When we get here, it means the reader has no read lock, but the current thread is attempting to read
            //  and there are writers active or waiting
            //  Increment the number of waiting readers
            //
            waitingReaders++;

            //
            //  Wait while there is still a writer active or waiting
            //
            while (waitingWriters > 0 || writeDepth > 0) {
                try {
                    wait();
                }

                catch (InterruptedException ex) {
                    if (Configuration.guard != 0) {
                        break;
                    }
                }
            }

            //
            //  Increment the reader's read count and exit
            //
            ((CounterHolder)readCounts.get()).value++;

            //
            //  Increment the number of active readers
            //
            activeReaders++;

            //
            //  Decrement the number of waiting readers
            //
            waitingReaders--;
        }
    }

    /**
     * Called by readers that are finished reading the contents of the dictionary.<p>
     * It decrements the counter of readers that are reading.
     */
    public synchronized void afterReading() {
        //
        //  Decrement the reader's count and the total active readers
        //
        ((CounterHolder)readCounts.get()).value--;
        activeReaders--;

        //
        //  Notify any waiting writers (unless another writer is active): the last reader to finish frees the
        //  lock, and a waiting writer that itself reads may go on once only its own reads are left
        //
        if (writeDepth == 0 && waitingWriters > 0) {

            //
            //  Notify the waiting writers that a reader has finished reading
            //
            notifyAll();
        }
    }
}
