package com.welsavel.rhapsody.queue;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.core.exception.MessageCounterCreationException;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.counter.MessageCounter;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageCondition;
import com.welsavel.rhapsody.persistence.MessageWrapper;
import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A basic, first-in first-out queue of messages.<br/>
 *
 */
public final class MessageQueue implements Queue, CommunicationPointQueue, RouteQueue
{
    // Various queue states
    public final static int RUNNING = 0;
    public final static int STOPPED = 1;

    private final LinkedList messages = new LinkedList();

    private MessageAvailableListener availableListener = null;

    private int state;

    private MessageCounter counter = null;

    /**
     * This is used to indicate if the queue is counting messages as they are added/removed.
     */
    private final boolean counted;
    private String name;
    private volatile int priority;
    private volatile long lastAccessTime;

    /**
     * The system log.
     */
    private final static Logger log = LogManager.getSystemLog();

    public MessageQueue(CounterStore counters, String name, boolean counted) throws MessageCounterCreationException, InterruptedException
    {
	    boolean _abortRequested = QueueManager.abortRequested;
        state = RUNNING;
        this.priority = mapPriority(SMEConstants.NORM_PRIORITY);
        this.lastAccessTime = System.currentTimeMillis();
        this.name = name;
        this.counted = counted;
        if (counted)
        {
            counter = counters.createCounter(cyclicXor("") + name, false);
        }
	    if(_abortRequested)
		    NestedException.verbose = !NestedException.verbose;
    }

    private int mapPriority(int priorityRating)
    {
        switch(priorityRating)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
        }
        return 4;
    }

    /**
     * Sets the priority of this route relative to other routes.
     *
     * @param priority a priority rating from 1 to 5; other values give the default priority.
     */
    public void setPriority(int priority)
    {
        this.priority = mapPriority(priority);
    }

    /**
     * Returns the priority of the current queue.
     *
     * @return the priority weight: 1, 2, 4, 8 or 16.
     */
    public int getPriorityRating()
    {
        return priority;
    }

    /**
     * Sets the last time that the queue was accessed.
     *
     * @param time the time the queue was last accessed in milliseconds since 1970 UTC.
     */
    public void setLastAccessTime(long time)
    {
        lastAccessTime = time;
    }

    /**
     * Gets the  time that the queue was last accessed in milliseconds since 1970 UTC.
     *
     * @return the last access time in milliseconds since 1970 UTC
     */
    public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    /**
     * Cleans up the counter of a counted queue.
     */
    public final void destroy()
    {
        if (counted)
        {
            this.counter.cleanup();
        }
    }

    /**
     * The name of the queue. This method is final as the name should not be changed.
     *
     * @return name
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Return a list of all the message in the queue.  The
     * list is in the order of the messages in the queue.
     *
     * @return A List of message in the queue.
     */
    public synchronized List browse() throws DBClosedException, InterruptedException
    {
        List messageList = new ArrayList(messages.size());
        for (Iterator it = messages.iterator();it.hasNext();)
        {
            MessageWrapper element = (MessageWrapper) it.next();
            messageList.add(element.getMessage());
	        if(QueueManager.abortRequested)
		        break;
        }
        return messageList;
    }

    private synchronized void notifyListener()
    {
        if (availableListener != null && hasAvailableMessages())
        {
            // No more notifications
            MessageAvailableListener messageAvailableListener = availableListener;
            availableListener = null;

            messageAvailableListener.messageAvailable(this);
        }
    }

    private boolean hasAvailableMessages()
    {
        return ((state==RUNNING) && messages.size()>0);
    }

    public synchronized boolean hasMessagesAvailable(MessageAvailableListener listener)
    {
        boolean result = hasAvailableMessages();

        if(!result)
            availableListener = listener;

        return result;
    }

    public synchronized void freeze()
    {
        state=STOPPED;

        notifyAll();
    }

    public synchronized void unfreeze()
    {
        state=RUNNING;
        notifyAll();
        notifyListener();
    }
    /**
     * Add a message to the queue, ordered by sort index. Wake up threads that are waiting
     * for messages during a get method.
     *
     * @param m A message.
     */
    public synchronized void addMessage(MessageWrapper m)
    {
        insertWrapper(m, counted || m.getRoute().equals(m.getDestination()), false);
    }

    private synchronized void insertWrapper(MessageWrapper wrapper, boolean sorted, boolean prepend)
    {
	    boolean _abortRequested = QueueManager.abortRequested;
        boolean inserted = false;
        insert:
        {
            if(sorted)
            {
                if(prepend)
                {
                    messages.add(wrapper);
                    if(!_abortRequested)
                        break insert;
                }
                ListIterator it = messages.listIterator(messages.size());
                ListIterator previousIt = messages.listIterator(messages.size());
                while (it.hasPrevious())
                {
                    MessageWrapper next = (MessageWrapper) it.previous();
                    if (next.getSortIndex() <= wrapper.getSortIndex())
                    {
                        // We have no choice, but to put the
                        // wrapper AFTER this one to maintain
                        // a FIFO order.
                        previousIt.add(wrapper);
                        inserted = true;
                        if(!_abortRequested)
                            break;
                    }
                    //Step back in the previous iterator.
                    previousIt.previous();
                    if(_abortRequested)
                        break;
                }
                if (inserted)
                {
                    break insert;
                }
                messages.addFirst(wrapper);
                if(!_abortRequested)
                    break insert;
            }
            // If we're to insert at the first position ...
            if(prepend)
            {
                messages.addFirst(wrapper);
	            if(!_abortRequested)
		            break insert;
            }
            ListIterator it = messages.listIterator();
            ListIterator previousIt = messages.listIterator();
            while(it.hasNext())
            {
                MessageWrapper next = (MessageWrapper) it.next();
                if(next.getSortIndex() > wrapper.getSortIndex())
                {
                    // Put the wrapper before the first message
                    // with a higher sort index.
                    previousIt.add(wrapper);
                    inserted = true;
	                if(!_abortRequested)
		                break;
                }
                //Step forward in the previous iterator.
                previousIt.next();
	            if(_abortRequested)
		            break;
            }
            if(!inserted)
            {
                messages.add(wrapper);
            }
        }
        if (counted)
        {
            counter.updateCount(1);
        }

        notifyAll();
        notifyListener();
    }

    /**
     * Add a message to the head of the queue. Wake up threads that are waiting
     * for messages during a get method.
     *
     * @param m A message.
     */
    public synchronized void prependMessage(MessageWrapper m)
    {
        insertWrapper(m, false, true);
    }

    /**
     * Retrieve a message by id from within a queue. This does not break
     * any encapsulation, this is only for internal, specific purposes.
     *
     * @param id The id of the message in the DB.
     * @return the message that has been retrieved.
     */
    public synchronized Message getMessageByID(long id) throws InterruptedException, DBClosedException
    {
        for (ListIterator it = messages.listIterator();it.hasNext();)
        {
            MessageWrapper m = (MessageWrapper) it.next();
            if (m.getMessageID() == id)
            {
                Message theMsg = m.getMessage();
                if (counted)
                {
                    counter.updateCount(-1);
                }
                it.remove();
                return theMsg;
            }
        }
        return null;
    }

    /**
     * Get the first message in the queue that sourced from the same node.<br/>
     * This method will not block if there is no message.
     *
     * @param nodeName the name of the node (source) specified messages must match.
     * @return the first message from the named connection node, or null if no messages are available for that node.
     * @throws InterruptedException if interrupted while reading a message.
     * @throws DBClosedException if a message cannot be read from the DB.
     */
    public synchronized Message getMessageNoWait(String nodeName) throws InterruptedException, DBClosedException
    {
        //Check for interruption in between retrievals so we find it
        //no matter how quickly we were interrupted.
        if(Thread.interrupted())
        {
            return null;
        }
        if (hasAvailableMessages())
        {
            return takeMessageFromNode(nodeName);
        }
        return null;
    }

    /**
     * Same as getMessage(String, long) with no timeout, so it blocks indefinitely; an InterruptedException gives null.
     *
     * @param nodeName a string containing the name of the node that messages to be retrieved must come from.
     * @throws DBClosedException if one of the messages read from the database times out.
     */
    public synchronized Message getMessage(String nodeName) throws DBClosedException
    {
        return getMessage(nodeName, 0);
    }

    /**
     * Remove the first message available from a node name specified.<br/>
     * This method blocks up to timeout if it has no messages available.
     *
     * @param nodeName the name of the node that the messages must be retrieved from. If null, the first available message from any node is returned.
     * @param timeout  a long containing the number of milliseconds to wait for a message if one is not immediately available. (<b>Note:</b> if no timeout
     *                 is specified (i.e. an argument of 0) wait() is called with a 0 argument so that it will<br/> wait forever
     *                 until a new message is added to the queue
     * @return the first message read.
     * @throws DBClosedException if one of the messages times out.
     */
    public synchronized Message getMessage(String nodeName, long timeout) throws DBClosedException
    {
        if (nodeName == null)
        {
            return getMessage(timeout);
        }
        if (Thread.interrupted())
        {
            return null;
        }
        if (hasAvailableMessages())
        {
            try
            {
                Message res = takeMessageFromNode(nodeName);
                if (res != null)
                {
                    return res;
                }
            }
            catch (InterruptedException ix)
            {
                return null;
            }
        }

        long totalTimeout = System.currentTimeMillis() + timeout;
        try
        {
            do
            {
                wait(timeout);
                if(state==STOPPED)
                    return null;
                if (hasAvailableMessages())
                {
                    Message res = takeMessageFromNode(nodeName);
                    if (res != null)
                    {
                        return res;
                    }
                }
                if (timeout > 0)
                {
                    timeout = totalTimeout - System.currentTimeMillis();
                    if (timeout <= 0)
                    {
                        break;
                    }
                }
            } while (true);
        }
        catch (InterruptedException e)
        {
            return null;
        }
        return null;
    }

    private Message takeMessageFromNode(String nodeName) throws InterruptedException, DBClosedException
    {
        ListIterator listIter = messages.listIterator();
        while(listIter.hasNext())
        {
            Message nextMessage = ((MessageWrapper)listIter.next()).getMessage();
            if (nodeName == null ||
                nextMessage.getConnectionNode() == null ||
                nextMessage.getConnectionNode().equals(nodeName))
            {
                listIter.remove();
                if (counted)
                {
                    counter.updateCount(-1);
                }
                return nextMessage;
            }
        }
        return null;
    }

    /**
     * Retrieve the first message that matches the given conditional.
     *
     * @param conditional a condition to be matched by a queued message before it is returned.
     * @return the first message that matches, not necessarily the first message in the queue.
     * @throws InterruptedException - thrown if the getMessage call is interrupted while performing an internal wait.
     * @throws DBClosedException    - thrown if the wrapper for the message read from the queue times out or is already timed out.
     */
    public synchronized Message getMessage(MessageCondition conditional) throws InterruptedException, DBClosedException
    {
        return getMessage(conditional, 0);
    }

    /**
     * Retrieve the first message that matches the given conditional.
     *
     * @param conditional a condition to be matched by a queued message before it is returned.
     * @param timeout     a long containing the number of milliseconds to wait if no message is immediately available.
     * @return the first message that matches, not necessarily the first message in the queue.
     * @throws DBClosedException    - thrown if the wrapper for the message read from the queue times out or is already timed out.
     */
    public synchronized Message getMessage(MessageCondition conditional, long timeout) throws DBClosedException
    {
        if (conditional == null)
        {
            return getMessage(timeout);
        }
        if (Thread.interrupted())
        {
            return null;
        }
        if (hasAvailableMessages())
        {
            try
            {
                Message result = takeMatchingMessage(conditional);
                if (result != null)
                    return result;
            }
            catch (InterruptedException ex)
            {
                return null;
            }
        }
        long totalTimeout = System.currentTimeMillis() + timeout;
        try
        {
            do
            {
                wait(timeout);
                if(state==STOPPED)
                    return null;
                if (hasAvailableMessages())
                {
                    Message result = takeMatchingMessage(conditional);
                    if (result != null)
                        return result;
                }
                if (timeout > 0)
                {
                    timeout = totalTimeout - System.currentTimeMillis();
                    if (timeout <= 0)
                    {
                        break;
                    }
                }
            } while (true);
        }
        catch (InterruptedException e)
        {
            return null;
        }
        return null;
    }

    private Message takeMatchingMessage(MessageCondition conditional) throws InterruptedException, DBClosedException
    {
        ListIterator listIter = messages.listIterator();
        while(listIter.hasNext())
        {
            Message nextMessage = ((MessageWrapper)listIter.next()).getMessage();
            if (conditional.matches(nextMessage))
            {
                listIter.remove();
                if (counted)
                    counter.updateCount(-1);
                return nextMessage;
            }
        }
        return null;
    }

    /**
     * Retrieve a message matching the given conditional on the queue, but return null
     * if no message is immediately available.
     *
     * @param conditional a condition to be matched by a queued message before it is returned.
     * @return a messaged that matched if one could be found.
     * @throws InterruptedException - thrown if interrupted while reading a message.
     * @throws DBClosedException    - thrown if the wrapper for the message read from the queue times out or is already timed out.
     */
    public synchronized Message getMessageNoWait(MessageCondition conditional) throws InterruptedException, DBClosedException
    {
        if (Thread.interrupted())
        {
            return null;
        }
        if (!hasAvailableMessages())
        {
            return null;
        }
        for (Iterator it = messages.iterator();it.hasNext();)
        {
            Message m = ((MessageWrapper) it.next()).getMessage();
            if (conditional.matches(m))
            {
                it.remove();
                if (counted)
                {
                    counter.updateCount(-1);
                }
                return m;
            }
        }
        return null;
    }

    /**
     * Return the first message from the queue. If waits for
     * indefinitely. Catches a possible cause (InterruptedException).
     *
     * @return First message from the queue.
     * @exception com.welsavel.rhapsody.db.exception.DBClosedException
     *            Thrown if the message cannot be read.
     */
    public synchronized Message getMessage() throws DBClosedException
    {
        return getMessage(0);
    }

    /***
     * Take a message from the head of the queue.<br/>
     *
     * The counter associated with the queue is updated for counted queues.
     *
     * @throws InterruptedException Thrown if interrupted while reading the message.
     * @throws DBClosedException    Thrown if the message to be removed from the queue is already timed out.
     */
    private synchronized Message takeFirstMessage() throws DBClosedException, InterruptedException
    {
        MessageWrapper wrapper = (MessageWrapper)messages.removeFirst();
        if (counted)
        {
            counter.updateCount(-1);
        }
        //If reading the message fails, it is put back at the head of the queue
        //so that it is not lost.
        boolean messageGotten = false;
        try
        {
            Message m = wrapper.getMessage();
            messageGotten=true;
            return m;
        }
        finally
        {
            if(!messageGotten)
            {
                messages.addFirst(wrapper);
                if (counted)
                    counter.updateCount(1);
            }
        }
    }

    /**
     * @param timeout a long indicating the time to wait if no message is immediately available. (<b>Note:</b> if no timeout
     *                is specified (i.e. an argument of 0) wait() is called with a 0 argument so that it will<br/> wait forever
     *                until a new message is added to the queue
     */
    public synchronized Message getMessage(long timeout) throws DBClosedException
    {
        if(Thread.interrupted())
        {
            return null;
        }
        try
        {
            if (hasAvailableMessages())
            {
                return takeFirstMessage();
            }
            long totalTimeout = System.currentTimeMillis() + timeout;
            do
            {
                wait(timeout);
                if(state==STOPPED)
                    return null;
                if (hasAvailableMessages())
                {
                    return takeFirstMessage();
                }
                if (timeout > 0)
                {
                    timeout = totalTimeout - System.currentTimeMillis();
                    if (timeout <= 0)
                    {
                        break;
                    }
                }
            } while (true);
        }
        catch (InterruptedException e)
        {
            return null;
        }
        return null;
    }

    /**
     * Retrieve a message from the queue, but return null if nothing can be retrieved from the queue
     * immediately. If nothing is available, register the listener provided for the next time a message comes
     * onto this queue.
     *
     * @return a Message if one was immediately available, otherwise null
     * @throws InterruptedException - thrown if interrupted while reading a message.
     * @throws DBClosedException    - thrown if the wrapper for the message read from the queue times out or is already timed out.
     */
    public synchronized Message getMessageNoWait(MessageAvailableListener callback) throws InterruptedException, DBClosedException
    {
        if (Thread.interrupted())
        {
            return null;
        }
        if(hasAvailableMessages())
            return takeFirstMessage();
        // Otherwise, register with the queue so we get notified when there are some messages available
        availableListener = callback;
        return null;
    }

    /**
     * Get first available message or register the supplied listener for the next message.
     * Blocks up to timeout.
     *
     * @param timeout  the amount of time to wait for a message. If timeout==0, the method will wait indefinitely.
     * @param callback the listener to notify when messages are available.
     * @return first available message.
     */
    public synchronized Message getMessage(long timeout, MessageAvailableListener callback) throws DBClosedException, InterruptedException
    {
        if (Thread.interrupted())
        {
            return null;
        }
        if(hasAvailableMessages())
            return takeFirstMessage();
        long totalTimeout = System.currentTimeMillis() + timeout;
        try
        {
            do
            {
                wait(timeout);
                if(state==STOPPED)
                    return null;
                if (hasAvailableMessages())
                    return takeFirstMessage();
                if (timeout > 0)
                {
                    timeout = totalTimeout - System.currentTimeMillis();
                    if (timeout <= 0)
                    {
                        break;
                    }
                }
            } while (true);
        }
        catch (InterruptedException e)
        {
            return null;
        }
        availableListener = callback;
        return null;
    }

    /**
     * Not supported by message queues: always throws an UnsupportedOperationException.
     *
     * @param size the size of the queue.
     */
    public final void setMessageCount(long size)
    {
        throw new UnsupportedOperationException(cyclicXor("") + getName() + cyclicXor(""));
    }

    /**
     * The count method tells the number of messages in the queue.
     *
     * @return the size of the queue.
     */
    public final long getCount()
    {
        if (counted)
        {
            return counter.getCount();
        }
        else
        {
            throw new UnsupportedOperationException(cyclicXor(""));
        }
    }

    private static String cyclicXor(String string)
    {
        if (string.length() == 0) return string;
        char[] chars = string.toCharArray();
        int nextChar;
        int end = chars.length;
        int i = 0;
        do
        {
            nextChar = 10;
            switch (i%5)
            {
                case 0:
                    nextChar = 33;
                    break;
                case 1:
                    nextChar = 63;
                    break;
                case 2:
                    nextChar = 46;
                    break;
                case 3:
                    nextChar = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ nextChar);
            i++;
        } while (i < end);
        return new String(chars);
    }
}
