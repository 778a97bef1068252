/*
 * Exercises the connection wrappers against FailingConnection, a PollingInputConnection that
 * counts its reconnect and dropConnection calls and throws a chosen exception from reconnect. The
 * polling test shows how a failed connect surfaces from isInputAvailable. A
 * ConnectionClosedException arrives wrapped as the cause of a ConnectionFailedException, while a
 * ConnectionFailedException reaches the caller as the same instance. The second test shows that a
 * MinimalUptimeConnection built with true costs one reconnect and one drop per received message,
 * and that the drop is made only once messageProcessed is called.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommunicationPointConnectionTest {

    /** A polling connection whose reconnect fails with the exception given, if any. */
    static class FailingConnection implements PollingInputConnection {
        /**
         * Thrown from every reconnect; null lets every reconnect succeed.
         */
        private final ConnectionException failure;
        /**
         * Call counts that the tests read to see how often the wrapper connected and disconnected.
         */
        int reconnects;
        int drops;

        FailingConnection(ConnectionException failure) {
            this.failure = failure;
        }

        public String getID() { return "conn-1"; }
        public int getState() { return 1; }
        public void reconnect() throws ConnectionException {
            reconnects++;
            if (failure != null) {
                throw failure;
            }
        }
        public void dropConnection() { drops++; }
        public void finishComms() { }
        public void cleanup() { }
        public void initSend() { }
        public void finishSend() { }
        public void sendMessage(Message message) { }
        public boolean receiveMessage(Message message) { return true; }
        public void messageProcessed(boolean success) { }
        public boolean isInputAvailable() { return true; }
        public int getRefreshDelay() { return 0; }
    }

    @Test
    public void pollOnAFailingConnectionRaisesConnectionFailed() {
        ConnectionClosedException closed = new ConnectionClosedException();
        FailingConnection peer = new FailingConnection(closed);
        MinimalUptimePollingConnection conn = new MinimalUptimePollingConnection(peer, false);
        // The same wrapper is polled twice to show that the failure is raised again, with the same
        // cause, on each poll.
        for (int poll = 1; poll <= 2; poll++) {
            try {
                conn.isInputAvailable();
                fail("a closed peer reported input");
            } catch (ConnectionFailedException e) {
                assertSame(closed, e.getCause());
            }
            // a failed poll leaves the connection down, so the next poll connects again
            assertEquals(poll, peer.reconnects);
        }

        // A ConnectionFailedException from reconnect is not wrapped a second time.
        ConnectionFailedException failed = new ConnectionFailedException("refused");
        conn = new MinimalUptimePollingConnection(new FailingConnection(failed), false);
        try {
            conn.isInputAvailable();
            fail("a refused connection reported input");
        } catch (ConnectionFailedException e) {
            assertSame(failed, e);
        }
    }

    @Test
    public void keptOpenConnectionIsDroppedOnceEachReceivedMessageIsProcessed() throws Exception {
        FailingConnection peer = new FailingConnection(null);
        MinimalUptimeConnection conn = new MinimalUptimeConnection(peer, true);
        for (int message = 1; message <= 2; message++) {
            assertTrue(conn.receiveMessage(null));
            // Before messageProcessed only earlier messages have been dropped, so there are 0
            // drops at message 1 and 1 drop at message 2.
            assertEquals(message - 1, peer.drops);
            conn.messageProcessed(true);
            assertEquals(message, peer.reconnects);
            assertEquals(message, peer.drops);
        }
    }
}
