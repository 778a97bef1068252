/*
 * Keeps a queue whose messages live in the persistent message store under a numeric destination
 * id, paired with a message counter and an in-memory list of wrappers held only through a soft
 * reference. browse loads that list from the store when nothing is cached and reuses it
 * afterwards. addMessage, prependMessage and getMessageByID edit the list only while it is still
 * reachable. Adds always raise the counter and a successful removal lowers it. setMessageCount
 * resets the counter and drops the cache.
 */
package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.core.exception.MessageCounterCreationException;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.counter.MessageCounter;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageWrapper;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.util.NestedException;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class PersistentQueue
        implements Queue {

    private final MessageCounter counter;
    /**
     * Holds the List of MessageWrappers for this destination. It is null until the first browse
     * and again after setMessageCount, and the collector may clear its referent, so every reader
     * treats a null get() as not cached.
     */
    private SoftReference cache;

    private final String name;
    /**
     * QueueManager passes negative values here for its built-in queues.
     */
    private final int destinationId;

    PersistentQueue(CounterStore store, String name, int destinationId) throws MessageCounterCreationException, InterruptedException {
        boolean flag = QueueManager.abortRequested;
        this.cache = null;
        this.name = name;
        this.counter = store.createCounter(decode("") + name, false);
        this.destinationId = destinationId;
        if (NestedException.verbose) {
            QueueManager.abortRequested = !flag;
        }

    }

    public void destroy() {
        // Only the counter is cleaned up; the cached list and the stored messages are left as they
        // are.
        this.counter.cleanup();
    }

    public String getName() {
        return this.name;
    }

    public synchronized List browse() throws DBClosedException, InterruptedException {
        List wrappers = this.cache != null ? (List) this.cache.get() : null;
        if (null == wrappers) {
            // On a miss the store's list is fetched and wrapped in a new soft reference, which
            // later calls reuse until it is collected or dropped.
            wrappers = PersistenceManager.getInstance().getMessageStore().retrieveMessagesForDestination(this.destinationId, true);
            this.cache = new SoftReference(wrappers);
        }

        // A new list is returned, so callers cannot change the cached wrapper list through the
        // result.
        ArrayList messages = new ArrayList(wrappers.size());
        Iterator iterator = wrappers.iterator();

        while (iterator.hasNext()) {
            MessageWrapper wrapper = (MessageWrapper) iterator.next();
            messages.add(wrapper.getMessage());
            if (QueueManager.abortRequested) {
                break;
            }
        }

        return messages;
    }

    public void addMessage(MessageWrapper wrapper) {
        // Only the list edit needs the lock. With nothing cached the list is left for the next
        // browse to load.
        synchronized (this) {
            List wrappers = this.cache != null ? (List) this.cache.get() : null;
            if (wrappers != null) {
                wrappers.add(wrapper);
            }
        }

        // The counter is updated outside the lock, so the add is counted even when no list is
        // cached.
        this.counter.updateCount(1L);
    }

    public void prependMessage(MessageWrapper wrapper) {
        synchronized (this) {
            List wrappers = this.cache != null ? (List) this.cache.get() : null;
            if (wrappers != null) {
                // Index 0 puts the wrapper ahead of all cached messages, so browse returns it
                // first.
                wrappers.add(0, wrapper);
            }
        }

        this.counter.updateCount(1L);
    }

    public final synchronized Message getMessageByID(long id) throws DBClosedException, InterruptedException {
        synchronized (this) {
            // With a cached list the lookup is answered from it alone: a match is removed and
            // counted down, and no match returns null without asking the store.
            List wrappers = this.cache != null ? (List) this.cache.get() : null;
            if (wrappers != null) {
                Iterator iterator = wrappers.iterator();
                while (iterator.hasNext()) {
                    MessageWrapper wrapper = (MessageWrapper) iterator.next();
                    if (wrapper.getMessageID() == id) {
                        iterator.remove();
                        this.counter.updateCount(-1L);
                        return wrapper.getMessage();
                    }
                }

                return null;
            }
        }

        // Without a cache the store is asked directly, and the counter drops only when a message
        // comes back.
        Message message = PersistenceManager.getInstance().getMessageStore().getMessage(id, true);
        if (message != null) {
            this.counter.updateCount(-1L);
        }

        return message;
    }

    public final synchronized void setMessageCount(long count) {
        this.counter.setCount(count);
        this.cache = null;
    }

    public final long getCount() {
        return this.counter.getCount();
    }

    // XORs every character with a rotating five-value key
    private static String decode(String s) {
        // The do-while reads chars[0] before any length check, so an empty input must return here
        // or it would throw.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;

        do {
            int c = chars[i];
            // The key is picked by position modulo 5, so position 7 uses the case 2 value;
            // applying it twice restores the input.
            switch (i % 5) {
                case 0:
                    c ^= 53;
                    break;
                case 1:
                    c ^= 28;
                    break;
                case 2:
                    c ^= 84;
                    break;
                case 3:
                    c ^= 26;
                    break;
                default:
                    c ^= 49;
            }

            chars[i] = (char) c;
            i++;
        } while (i < length);

        return new String(chars);
    }
}
