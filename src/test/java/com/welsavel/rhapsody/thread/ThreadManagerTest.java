/*
 * Checks that ThreadManager stops asking a queue for messages once it has been removed. It covers
 * a queue waiting in the manager's list and one found empty and pending until messageAvailable.
 * ListQueue is a small RouteQueue that hands out its messages in order and counts polls. The
 * manager is a shared singleton, so the test removes every queue it adds.
 */
package com.welsavel.rhapsody.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.SimpleMessageBody;
import com.welsavel.rhapsody.queue.MessageAvailableListener;
import com.welsavel.rhapsody.queue.RouteQueue;

import java.util.LinkedList;

import org.junit.Test;

public class ThreadManagerTest {

    /** A route queue holding the given messages; a higher priority is asked first. */
    private static class ListQueue implements RouteQueue {
        /**
         * The priority also builds the name, route1 or route10. setPriority ignores its argument,
         * so the priority never changes.
         */
        private final int priority;
        private final LinkedList messages = new LinkedList();
        private long lastAccessTime;
        /**
         * Counts getMessageNoWait calls, so the test can show that a removed queue was never
         * polled.
         */
        int polls;

        ListQueue(int priority, Message[] messages) {
            this.priority = priority;
            for (int i = 0; i < messages.length; i++) {
                this.messages.add(messages[i]);
            }
        }

        public void setPriority(int priority) {
        }

        public int getPriorityRating() {
            return priority;
        }

        public void setLastAccessTime(long lastAccessTime) {
            this.lastAccessTime = lastAccessTime;
        }

        public long getLastAccessTime() {
            return lastAccessTime;
        }

        public String getName() {
            return "route" + priority;
        }

        public void freeze() {
        }

        public void unfreeze() {
        }

        /**
         * Gives null once the list is empty, as LinkedList.poll does, and keeps no reference to
         * the listener.
         */
        public Message getMessageNoWait(MessageAvailableListener listener) {
            polls++;
            return (Message) messages.poll();
        }
    }

    @Test(timeout = 20000)
    public void removedQueueIsNoLongerAskedForMessages() throws Exception {
        ThreadManager manager = ThreadManager.getInstance();
        Message[] messages = {new Message(new SimpleMessageBody()), new Message(new SimpleMessageBody()),
                new Message(new SimpleMessageBody())};
        ListQueue kept = new ListQueue(1, messages);
        manager.addQueue(kept);

        // a queue waiting in the list
        ListQueue waiting = new ListQueue(10, new Message[0]);
        // Priority 10 is higher than kept's 1. Had removal left this queue in the list, the
        // manager would poll it first and polls would not be 0.
        manager.addQueue(waiting);
        manager.removeQueue(waiting);
        assertSame(messages[0], manager.getNextMessage(Thread.currentThread()));
        assertEquals(0, waiting.polls);

        // a queue found empty, so pending until a message is available
        ListQueue pending = new ListQueue(10, new Message[0]);
        manager.addQueue(pending);
        // pending is asked first and found empty, using its one poll, so the manager falls back to
        // kept for messages[1].
        assertSame(messages[1], manager.getNextMessage(Thread.currentThread()));
        manager.removeQueue(pending);
        // Signalling a removed queue must not bring it back. The next call still gets kept's
        // messages[2], and pending's poll count stays at 1.
        manager.messageAvailable(pending);
        assertSame(messages[2], manager.getNextMessage(Thread.currentThread()));
        assertEquals(1, pending.polls);

        // The singleton outlives this test, so kept is removed to leave no queue behind for other
        // tests.
        manager.removeQueue(kept);
    }
}
