/*
 * Holds the single process-wide registry of queues, a HashMap from name to Queue that every
 * lookup, add and remove locks on. initialise builds three PersistentQueues with destination ids
 * -10, -11 and -12, keeps them in fields for the error, hold and delete getters and registers them
 * in the map. Comm-point and route queues are MessageQueue instances created through addQueue,
 * which rejects a name already present, and fetched through type-checked getters. Destroying a
 * queue removes it from the map, can first move its remaining messages to the error queue, and
 * destroys the removed queue in a finally block.
 */
package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageWrapper;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.util.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class QueueManager
        implements SMEConstants, MessageQueueHolder {
    public static final boolean DEBUG = false;
    public static final String ERROR_QUEUE_NAME = "";
    public static final String HOLD_QUEUE_NAME = "";
    public static final String DELETE_QUEUE_NAME = "";
    /**
     * Created eagerly when the class is initialised; the constructor does not use logger, so the
     * order of these two static fields does not matter.
     */
    private static QueueManager instance = new QueueManager();
    private static final Logger logger = LogManager.getSystemLog();
    /**
     * These stay null until initialise has created them, so their getters return null before that.
     */
    private Queue errorQueue;
    private Queue holdQueue;
    private Queue deleteQueue;
    /**
     * HashMap is not thread-safe, so every read and write in this class runs in a block
     * synchronized on this map.
     */
    private final HashMap queues;
    /**
     * Read inside message loops in this package: once set, browse and the move-to-error loop stop
     * after the current message.
     */
    public static boolean abortRequested;

    public static QueueManager getInstance() {
        if (instance == null) {
            throw new RuntimeException(decode(""));
        }

        return instance;
    }

    private QueueManager() {
        this.errorQueue = null;
        this.holdQueue = null;
        this.deleteQueue = null;
        this.queues = new HashMap(); // name to queue
        return;
    }

    public boolean initialise(Configuration configuration, CounterStore store) {
        try {
            // Each constructor can throw; a failure is logged and reported as false, leaving any
            // queue built before it in its field but none in the map.
            this.errorQueue = new PersistentQueue(store, decode(""), -10);
            this.holdQueue = new PersistentQueue(store, decode(""), -11);
            this.deleteQueue = new PersistentQueue(store, decode(""), -12);
            HashMap lock = this.queues;
            // The queues are built before taking the map lock, so creating their counters does not
            // hold up lookups.
            synchronized (lock) {
                this.queues.put(decode(""), this.errorQueue);
                this.queues.put(decode(""), this.holdQueue);
                this.queues.put(decode(""), this.deleteQueue);
            }
            return true;
        } catch (Exception e) {
            logger.error(decode(""), e);
            return false;
        }

    }

    public Queue getErrorQueue() {
        return this.errorQueue;
    }

    public Queue getHoldQueue() {
        return this.holdQueue;
    }

    public Queue getDeleteQueue() {
        return this.deleteQueue;
    }

    public Queue getQueue(String name) {
        HashMap lock = this.queues;
        synchronized (lock) {
            return (Queue) this.queues.get(name);
        }
    }

    public final CommunicationPointQueue getCommPointQueue
            (String name) {
        // An unknown name gives null, but a registered queue of another type throws a
        // RuntimeException naming its actual class.
        Queue queue = this.getQueue(name);
        if (queue != null) {
            if (queue instanceof CommunicationPointQueue) {
                return (CommunicationPointQueue) queue;
            } else {
                throw new RuntimeException(decode("") + name + decode("") + queue.getClass().getName() + decode(""));
            }
        }
        return null;
    }

    public final RouteQueue getRouteQueue(String name) {
        // Same rule as getCommPointQueue: null for an unknown name, RuntimeException for a queue
        // that is not a RouteQueue.
        Queue queue = this.getQueue(name);
        if (queue != null) {
            if (queue instanceof RouteQueue) {
                return (RouteQueue) queue;
            } else {
                throw new RuntimeException(decode("") + name + decode("") + queue.getClass().getName() + decode(""));
            }
        }
        return null;
    }

    private final MessageQueue addQueue(CounterStore store, String name, boolean commPoint)
            throws QueueException {

        MessageQueue queue = null;

        HashMap lock = this.queues;
        synchronized (lock) {
            // The duplicate check and the insert run under one lock, so two callers cannot
            // register the same name.
            if (this.queues.containsKey(name)) {
                throw new QueueException(decode("") + name + decode(""));
            }
            try {
                // A constructor failure is wrapped in a QueueException with its cause kept, and
                // nothing is put in the map.
                queue = new MessageQueue(store, name, commPoint);
                this.queues.put(name, queue);

            } catch (Exception e) {
                throw new QueueException(decode("") + name + decode(""),
                        e);
            }

        }

        return queue;

    }

    public final CommunicationPointQueue createCommPointQueue(CounterStore store, String name)
            throws QueueException {
        return this.addQueue(store, name, true);
    }

    public final RouteQueue createRouteQueue(String name)
            throws QueueException {
        // Route queues are built with no counter store and commPoint false.
        return this.addQueue(null, name, false);
    }

    public final CommunicationPointQueue destroyCommPointQueue(String name, boolean moveToError, String owner) throws QueueException {
        HashMap lock = this.queues;
        // Lookup, type check and removal share one hold of the map lock; getQueue and removeQueue
        // re-enter the same monitor, which Java allows for the thread that owns it. A missing or
        // wrongly typed queue throws and leaves the map unchanged.
        synchronized (lock) {
            Queue queue = this.getQueue(name);
            if (queue == null) {
                throw new QueueException(decode("") + name + decode(""));
            }

            if (!(queue instanceof CommunicationPointQueue)) {
                throw new QueueException(decode("") + name + decode(""));
            }

            this.removeQueue(name, moveToError, owner);
            return (CommunicationPointQueue) queue;
        }
    }

    private final void removeQueue(String name, boolean moveToError, String owner) {
        HashMap lock = this.queues;
        synchronized (lock) {
            // The queue leaves the map first, then its own monitor is held while messages move, so
            // its synchronized methods cannot run on other threads meanwhile.
            Queue queue = (Queue) this.queues.remove(name);
            if (queue != null) {

                try {
                    synchronized (queue) {
                        try {
                            List messages;
                            // With moveToError false nothing is read and the queue is only
                            // destroyed.
                            if (moveToError) {
                                messages = queue.browse();
                                if (messages.size() != 0) {
                                    logger.info(decode("") + messages.size() + decode("") + owner + decode(""));

                                    Iterator iterator = messages.iterator();

                                    // Remaining messages are redirected to the error queue
                                    do {
                                        if (!iterator.hasNext()) {
                                            break;
                                        }

                                        MessageWrapper wrapper = (MessageWrapper) iterator.next();
                                        Message message = wrapper.getMessage();
                                        message.addError(decode("") + owner + decode(""));
                                        // The current destination is saved before it is
                                        // overwritten, so the moved message still records where it
                                        // was headed.
                                        message.setOldDestination(message.getDestination());
                                        message.setDestination(decode(""));
                                        this.getErrorQueue().addMessage(message);
                                        // Each moved message is written back to the store after it
                                        // is queued on the error queue.
                                        PersistenceManager.getInstance().updateMessageInStore(message);
                                    }
                                    while (!abortRequested);
                                }
                            }
                        } finally {
                            // Runs even when browsing or moving throws, so the removed queue is
                            // destroyed in every case.
                            queue.destroy();
                        }

                    }
                } catch (InterruptedException e) {
                    logger.warn(decode("") + owner + decode(""));
                } catch (DBClosedException e) {
                    logger.warn(decode("") + owner + decode(""));
                }
            }

        }
    }

    public final RouteQueue destroyRouteQueue(String name, boolean moveToError, String owner)
            throws QueueException {

        HashMap lock = this.queues;
        synchronized (lock) {
            Queue queue = this.getQueue(name);
            if (queue == null) {
                throw new QueueException(decode("") + name + decode(""));
            }

            if (!(queue instanceof RouteQueue)) {
                throw new QueueException(decode("") + name + decode(""));
            }
            // Mirrors destroyCommPointQueue, checking for RouteQueue instead.
            this.removeQueue(name, moveToError, owner);
            return (RouteQueue) queue;
        }
    }

    final void clearQueues() {
        HashMap lock = this.queues;
        synchronized (lock) {
            // Empties the registry without destroying any queue; the error, hold and delete fields
            // keep their references.
            this.queues.clear();
        }
    }

    // XORs every character with a rotating five-value key
    private static String decode(String s) {
        // An empty input returns at once, since the do-while touches chars[0] before testing the
        // length.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;

        do {
            int c = chars[i];
            // Positions 0, 5 and 10 share one key value, positions 1, 6 and 11 the next, and so
            // on.
            switch (i % 5) {
                case 0:
                    c ^= 15;
                    break;
                case 1:
                    c ^= 18;
                    break;
                case 2:
                    c ^= 32;
                    break;
                case 3:
                    c ^= 8;
                    break;
                default:
                    c ^= 96;
            }

            chars[i] = (char) c;
            i++;
        } while (i < length);

        return new String(chars);
    }
}
