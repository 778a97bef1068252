package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.commpoint.commthread.IdlingCommunicationStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The one thread that has the idling communication strategies of all
 * communication points check, now and then, whether their connections
 * have been idle long enough to be dropped.
 */
public class IdleThread extends Thread {
    private static final long CHECK_PERIOD_MILLIS = 1000;

    private final Set strategies = new HashSet();

    public IdleThread() {
        setDaemon(true);
    }

    public void addIdlingCommunicationStrategy(IdlingCommunicationStrategy strategy) {
        synchronized (strategies) {
            strategies.add(strategy);
        }
    }

    public void removeIdlingCommPoint(IdlingCommunicationStrategy strategy) {
        synchronized (strategies) {
            strategies.remove(strategy);
        }
    }

    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(CHECK_PERIOD_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            List current;
            synchronized (strategies) {
                current = new ArrayList(strategies);
            }
            for (Iterator it = current.iterator(); it.hasNext(); ) {
                ((IdlingCommunicationStrategy) it.next()).checkIdle();
            }
        }
    }
}
