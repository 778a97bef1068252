package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.util.LongWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * CollateCountChangeListener is a special CountChangeListener that wraps
 * another one.  Unlike an ordinary CountChangeListener, which is
 * called every time a count is changed, CollateCountChangeListener waits until
 * n number of counts before notifying its wrapped CountChangeListener about
 * the change; it notifies about the most recent change.
 */
public class CollateCountChangeListener implements CountChangeListener {

    protected Map collateCounts = new HashMap(); 
    protected Map oldCounts = new HashMap();  
    protected CountChangeListener listener ; 
    protected int collate ; 


    public CollateCountChangeListener(CountChangeListener listener) {
        this(listener, 10);
    }

    public CollateCountChangeListener(
        CountChangeListener listener, 
        int collate
    ) {
        this.listener = listener;
        this.collate = collate;
    }

    public synchronized void countChanged(String counterID, long oldCount, long newCount) {
        LongWrapper wr = (LongWrapper) collateCounts.get(counterID);
        if (wr == null) {
            wr = new LongWrapper(0);
            collateCounts.put(counterID, wr);
            oldCounts.put(counterID, new LongWrapper(oldCount));
        }

        wr.value += 1;
        if (wr.value >= collate) {
            wr.value = 0;
            LongWrapper old = (LongWrapper) oldCounts.get(counterID);
            listener.countChanged(counterID, old.value, newCount);
            old.value = newCount;
        }
    }
}
