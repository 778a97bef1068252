package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommunicationPointConnectionTest {

    /** A polling connection whose reconnect fails with the exception given. */
    static class FailingConnection implements PollingInputConnection {
        private final ConnectionException failure;
        int reconnects;

        FailingConnection(ConnectionException failure) {
            this.failure = failure;
        }

        public String getID() { return "conn-1"; }
        public int getState() { return 1; }
        public void reconnect() throws ConnectionException {
            reconnects++;
            throw failure;
        }
        public void dropConnection() { }
        public void finishComms() { }
        public void cleanup() { }
        public void initSend() { }
        public void finishSend() { }
        public void sendMessage(Message message) { }
        public boolean receiveMessage(Message message) { return false; }
        public void messageProcessed(boolean success) { }
        public boolean isInputAvailable() { return true; }
        public int getRefreshDelay() { return 0; }
    }

    @Test
    public void pollOnAFailingConnectionRaisesConnectionFailed() {
        ConnectionClosedException closed = new ConnectionClosedException();
        FailingConnection peer = new FailingConnection(closed);
        MinimalUptimePollingConnection conn = new MinimalUptimePollingConnection(peer, false);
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

        ConnectionFailedException failed = new ConnectionFailedException("refused");
        conn = new MinimalUptimePollingConnection(new FailingConnection(failed), false);
        try {
            conn.isInputAvailable();
            fail("a refused connection reported input");
        } catch (ConnectionFailedException e) {
            assertSame(failed, e);
        }
    }
}
