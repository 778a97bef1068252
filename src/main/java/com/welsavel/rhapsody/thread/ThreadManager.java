package com.welsavel.rhapsody.thread;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.queue.MessageAvailableListener;
import com.welsavel.rhapsody.queue.RouteQueue;
import com.welsavel.rhapsody.util.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class manages handling of the WorkerThread threads.
 */
public class ThreadManager implements MessageAvailableListener,
    WorkerCallback, MessageProcessor
{
    public static final String NUM_THREADS_KEY = "";
    public static final String SINGLE_THREADED = "";
    public static final String GUARANTEED_ORDER_ROUTES =
        "";

    public static final int DEFAULT_NUM_THREADS = 20;

    /**
     * Indicates whether we have been started.
     */
    private boolean started = false;

    private static ThreadManager instance = new ThreadManager();

    private static final Logger logger = LogManager.getSystemLog();

    /**
     * The desired number of WorkerThread threads bound to the engine.
     */
    private int numThreads;

    /**
     * List of the WorkerThread threads of execution.
     */
    private List workers = new LinkedList();

    /**
     * Hashmap of all the queues with no waiting messages.
     */
    private Map pendingQueues = new HashMap();

    /**
     * Hashmap of all the queues currently bound to a message processing
     * thread.
     */
    private Map threadQueues = new HashMap();

    /**
     * Linked list of all the queues with waiting messages.
     */
    private QueueNode head = null;

    /**
     * Flag to indicate if every queue is bound to the thread processing it.
     */
    private boolean singleThreaded = false;

    /**
     * Set of all the queues that should have messages processed with a strict
     * FIFO order.
     */
    private Set guaranteedOrderRoutes = new HashSet();

    /**
     * Indicates that the server is or is in the process of shutting down. Once
     * this is set to true it can never be set back to false.
     */
    private volatile boolean shuttingDown;

    private int threadCounter;

    /**
     * Singleton class, so don't allow instantiation except internally
     */
    private ThreadManager()
    {
    }

    /**
     * Get the singleton instance of the thread manager.
     * 
     * @return The singleton instance of the thread manager.
     */
    public static ThreadManager getInstance()
    {
        if (instance == null)
            throw new RuntimeException(
                    decode(""));

        return instance;
    }

    /**
     * Initialise the thread manager.
     *  
     */
    @SuppressWarnings("unchecked")
	public boolean initialise(Configuration config, StateManager stateMgr)
    {
        String val = (String) stateMgr.getEngineObjectProperty(decode(""));
        if(val == null)
        { 
        	singleThreaded = config.getAsboolean(decode(""), false);
        }
        else
        {
        	singleThreaded = Boolean.valueOf(val).booleanValue();
        }

        Collection coll = (Collection) stateMgr.getEngineObjectProperty(
                decode(""));
        if (coll == null)
            coll = config.getAsList(decode(""));
        if (coll != null)
            guaranteedOrderRoutes.addAll(coll);

        val = (String) stateMgr
                .getEngineObjectProperty(decode(""));
        if (val == null)
            numThreads = config.getAsint(decode(""),
                    ThreadManager.DEFAULT_NUM_THREADS);
        else
        {
            // Verify that the number of threads is correct.
            try
            {
                numThreads = Integer.parseInt(val);
            } catch (NumberFormatException nfe)
            {
                numThreads = DEFAULT_NUM_THREADS;
            }
        }

        logger.debug(decode("") + numThreads
                + decode(""));

        // Construct the WorkerThread threads.
        for (int i = 0; i < numThreads;)
        {
            // Threads are started after they have been added to the list of
            // worker threads.
            addWorkerThread(false);

            ++i;
        }

        started = true;
        logger.debug(decode(""));

        return true;
    }

    /**
     * Start the threads associated with the engine so they can start processing
     * messages.
     * 
     * @return true if the threads have been started ok false otherwise
     */
    public synchronized boolean start()
    {
        boolean retCode = false;

        if (started)
        {
            // Start each thread executing in turn.
            for (Iterator iter = workers.iterator(); iter.hasNext();)
            {
                WorkerThread thread = (WorkerThread) iter.next();
                logger.debug(decode("") + thread.getName());

                thread.start();
            }
            retCode = true;
            logger.debug(decode(""));
        }

        return retCode;
    }

    public synchronized WorkerThread addWorkerThread(boolean startMe)
    {
        // Determine the numerical id of the new thread.
        WorkerThread worker = new WorkerThread(nextThreadId(), this, this);

        worker.register();
        workers.add(worker);

        if (startMe)
            worker.start();
        return worker;
    }

    private synchronized int nextThreadId()
    {
        return threadCounter++;
    }

    /**
     * Remove a thread from our list of known threads of execution. This will be
     * called indirectly by WorkerThread threads as they shutdown.
     * 
     * @param thread
     *            The thread of execution for the thread to remove.
     */
    public synchronized void unregisterWorkerThread(Thread thread)
    {
        // Check if the exiting thread has any available queues in it.
        QueueNode node = (QueueNode) threadQueues.remove(thread);
        if (node != null)
            insertQueue(node);

        // Remove the thread from our list of threads.
        workers.remove(thread);

        if (!shuttingDown)
        {
            // Replace the exiting thread with a new, started one.
            WorkerThread worker = addWorkerThread(true);

            logger.warn(decode("")
                + thread.getName() + decode("")
                + worker.getName() + "");
        }
    }

    /*
     * Nothing needs to be done when a worker thread registers.
     */
    public synchronized void registerWorkerThread(Thread thread)
    {
    }

    /**
     * Attempt to shutdown any active thread of execution we have started for
     * processing messages.
     */
    public void shutdown()
    {
        if (started)
        {
            synchronized (this)
            {
                shuttingDown = true;
            }
            // Interrupt all of our WorkerThreads, then wait for them to end.
            stopWorkers();
            joinWorkers();

            synchronized (this)
            {
                workers.clear();
                head = null;
                threadQueues.clear();
                pendingQueues.clear();
                guaranteedOrderRoutes.clear();
                numThreads = 0;
                started = false;
            }
        }
    }

    private synchronized void stopWorkers()
    {
        for (Iterator iter = workers.iterator(); iter.hasNext();)
        {
            WorkerThread thread = (WorkerThread) iter.next();
            thread.halt();
        }
    }

    private void joinWorkers()
    {
        ArrayList localWorkersList = new ArrayList();

        synchronized (this)
        {
            localWorkersList.addAll(workers);
        }

        for (Iterator iter = localWorkersList.iterator(); iter.hasNext();)
        {
            try
            {
                Thread thread = (Thread) iter.next();
                thread.join();
            } catch (Exception ex)
            {
                // do nothing.
            }
        }
    }

    public synchronized void addQueue(RouteQueue queue)
    {
        insertQueue(new QueueNode(queue));
    }

    /**
     * Remove the queue from the list of active queues.
     * 
     * @param queue
     *            The queue to be removed.
     */
    public synchronized void removeQueue(RouteQueue queue)
    {
        QueueNode node = head;
        QueueNode lastNode = null;

        // a pending queue is not in the list: forget it, so that no message makes it active again
        if (pendingQueues.remove(queue) != null)
            return;

        while (node != null)
        {
            if (node.queue == queue)
            {
                if (lastNode == null)
                {
                    // first list element
                    head = node.next;
                    return;
                }
                // this queue is waiting in the list, we can remove it from the list
                lastNode.next = node.next;
                return;
            }
            lastNode = node;
            node = node.next;
        }
        // this queue is neither pending nor waiting, so it is probably being processed
        // allow the queue to finish processing
    }

    /**
     * This queue has been given a message, so we want to put back into the list
     * of queues to be searched.
     * 
     * @param queue
     *            The queue that we are to move to active status.
     */
    public synchronized void messageAvailable(RouteQueue queue)
    {
        QueueNode node = (QueueNode) pendingQueues.remove(queue);

        if (node != null)
            insertQueue(node);
    }

    /**
     * Get the details of the next message to be processed. This is the call
     * used by our WorkerThread threads to contact us to have something to do.
     * This will block until something becomes available. This utilizes
     * java.lang.Thread.wait() to allow the thread processing messages to block
     * without utilizing any processing resources.
     * 
     * @param workerThread
     *            The thread requesting the message.
     * @return Message details for a queue that has an unprocessed message, or
     *         null if the thread manager is shutting down.
     */
    public synchronized Message getNextMessage(Thread workerThread)
            throws InterruptedException
    {
        QueueNode selectedNode = null;

        // Remove the thread from our list of busy threads.
        QueueNode node = (QueueNode) threadQueues.remove(workerThread);
        if (node != null)
            insertQueue(node);

        for (;;)
        {
            // Since this can get called time & time again whilst there are no
            // queues available, we need a loop to enable waiting until more
            // become available.
            while (head == null && !shuttingDown)
                wait();

            // If this has happened we are probably being shutdown & there is no
            // point leaving anybody waiting.
            if (shuttingDown)
                return null;

            // First list element always most suited to get next message
            RouteQueue readyQueue;
            for (;;)
            {
                // Take the first queue off the list.
                selectedNode = head;
                head = head.next;
                selectedNode.next = null;

                // Remove the next message from the queue.
                readyQueue = selectedNode.queue;
                Message nextMessage;
                try
                {
                    nextMessage = readyQueue.getMessageNoWait(this);
                } catch (DBClosedException e)
                {
                    nextMessage = null;
                    logger.error(decode(""), e);
                }

                if (nextMessage == null)
                { // Put the queue on our stash of unused queues
                    pendingQueues.put(readyQueue, selectedNode);
                    if (head == null)
                    {
                        // End of list, wait for a queue to become available.
                        break;
                    }
                    else
                    {
                        continue;
                    }
                }
                
                // Update our last access date/time
                selectedNode.queue.setLastAccessTime(System.currentTimeMillis());

                // If we are single threaded or require a guaranteed order for this
                // route add it to our list of bound queues.
                if (singleThreaded || guaranteedOrderRoutes.contains(selectedNode.name))
                {
                    // Bind the queue to this thread.
                    threadQueues.put(workerThread, selectedNode);
                }
                else
                {
                    // reinsert at correct location
                    insertQueue(selectedNode);
                }
                return nextMessage;

            }
        }
    }
    
    /**
     * Insert the node at the correct location in the linked list of queues,
     * based on the priority ratings. Waiting threads are woken if the list was
     * empty.
     *
     * @param selectedNode
     *            The linked list node for the queue.
     */
    private void insertQueue(QueueNode selectedNode)
    {
        QueueNode currentLocation;
        QueueNode previousLocation;
        if (head == null)
        {
            // Queue is empty
            head = selectedNode;
            notifyAll();
        }
        else
        {
            // Queue has elements
            currentLocation = head;
            previousLocation = null;
            // Place the node at the correct location
            while (currentLocation != null &&
                isBeforeInQueue(selectedNode.queue, currentLocation.queue))
            {
                previousLocation = currentLocation;
                currentLocation = currentLocation.next;
            }

            if (previousLocation != null)
            {
                previousLocation.next = selectedNode;
                selectedNode.next = currentLocation;
            }
            else
            {
                selectedNode.next = head;
                head = selectedNode;
            }
        }
    }

    /**
     * Determines if queue a is on a lower level of priority than queue b
     * 
     * @param a
     *            The route queue that should be compared after the other queue
     * @param b
     *            The other queue
     * @return True if the prio of queue a is lower than the prio of queue b
     */
    private boolean isBeforeInQueue(RouteQueue a, RouteQueue b)
    {
        long now = System.currentTimeMillis();
        return a.getPriorityRating() * (now - a.getLastAccessTime()) < b
                .getPriorityRating()
                * (now - b.getLastAccessTime());
    }

    /* (non-Javadoc)
     * @see com.welsavel.rhapsody.thread.MessageProcessor#processMessage(com.welsavel.rhapsody.persistence.Message)
     */
    public final void processMessage(Message message)
            throws InterruptedException
    {
        com.welsavel.rhapsody.core.Process.processMessage(message);
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
