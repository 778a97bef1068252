/*
 * Collects count changes and passes them to another listener in batches from a daemon thread,
 * keeping only the latest current count per name within a batch. countChanged records changes into
 * counts under the object lock. The thread waits on the gate for up to interval ms, then swaps in
 * a fresh map and replays each entry. setInterval releases the gate so the waiting thread wakes
 * early, and the next wait uses the new interval. cleanup stops the thread and waits for it to
 * end.
 */
package com.welsavel.rhapsody.counter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class
TimedCollateCountChangeListener
    implements CountChangeListener, Runnable
{
    private static final int DEFAULT_INTERVAL_MS = 30000;
    private static final String EMPTY_PREFIX = "";
    
    private final MutexGate gate = new MutexGate();

    private final CountChangeListener listener;

    private Thread thread = null;
    private volatile boolean running = false;
    /**
     * The map is replaced rather than cleared, so an iterator already handed out keeps walking the
     * old map.
     */
    private volatile Map counts;
    private long interval;

    public
    TimedCollateCountChangeListener(CountChangeListener listener)
    {
        this(listener, DEFAULT_INTERVAL_MS);
    }

    public
    TimedCollateCountChangeListener(CountChangeListener listener,
                                    long interval)
    {
        this.listener = listener;
        this.interval = interval;
        resetCounts();

        // The thread starts inside the constructor, so run can begin before the constructor
        // returns.
        thread = new Thread(this, unscramble(EMPTY_PREFIX));
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void
    resetCounts()
    {
        counts = new HashMap();
    }

    public synchronized void
    countChanged(String name, long initialCount, long currentCount)
    {
        // The first change for a name fixes initialCount; later calls change only the current
        // count. For example, (x, 5, 6) then (x, 9, 7) leaves x with initial count 5 and current
        // count 7.
        CountEntry e = (CountEntry) counts.get(name);
        if (null == e)
        {
            e = new CountEntry(name, initialCount);
            counts.put(name, e);
        }
        e.update(currentCount);
    }

    private synchronized Iterator
    takeCountsAndReset()
    {
        // The iterator belongs to the old map. Once counts is replaced, new changes go to the new
        // map, so nothing else writes the map being iterated.
        Iterator it = counts.values().iterator();
        resetCounts();
        return it;
    }

    public void
    notifyCountsChanged()
    {
        // The listener is called outside the lock, so countChanged can keep recording while a
        // batch is forwarded.
        Iterator it = takeCountsAndReset();
        // Once running is false, the rest of the batch is dropped.
        while (it.hasNext() && running)
        {
            CountEntry e = (CountEntry) it.next();
            listener.countChanged(CountEntry.getName(e),
                                  CountEntry.getInitialCount(e),
                                  CountEntry.getCurrentCount(e));
            if(MessageCounter.breakFlag!=0)break;
        }        
    }

    public void
    run()
    {
        running = true;

        do
        {
            if (! running) break;

            try
            {
                // The wait returns on timeout or when setInterval releases the gate, and either
                // way a batch is sent. Because the attempt holds the mutex again afterwards, the
                // next pass waits again.
                MutexGate.awaitAcquire(gate, interval);
                notifyCountsChanged();
            }
            catch (InterruptedException ie)
            {
                // The interrupt sent by cleanup ends the loop here.
                break;
            }
            if(MessageCounter.breakFlag!=0)break;
            
        }
        while (true);
    }

    public void
    cleanup()
    {
        try
        {
            running = false;
            // Called from the worker thread itself, join would wait on itself forever, so
            // interrupt and join are skipped.
            if (! Thread.currentThread().equals(thread))
            {
                thread.interrupt();
                thread.join();
            }
        }
        catch (Exception e)
        {
        }
    }

    public synchronized long
    getInterval()
    {
        return interval;
    }

    public synchronized void
    setInterval(long interval)
    {
        this.interval = interval;
        // Wakes the waiting thread, which flushes at once and then waits using the new interval.
        MutexGate.releaseGate(gate);
    }

    private static String unscramble(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 0x6e; break;
                case 1: key = 0x3c; break;
                case 2: key = 0x46; break;
                case 3: key = 0x34; break;
                default: key = 0x5b; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
   
        return new String(chars);
    }
}
