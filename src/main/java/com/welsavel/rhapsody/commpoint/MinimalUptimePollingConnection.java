/*
 * Adds polling to the shared-use wrapper. isInputAvailable takes a reconnect through doReconnect
 * before asking the wrapped PollingInputConnection, and releases it through doDropConnection when
 * no input is waiting. The connected flag records whether polling currently holds that reconnect,
 * so a failed receive releases it only once and later polls know to reconnect.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

public class MinimalUptimePollingConnection extends MinimalUptimeConnection implements PollingInputConnection {

    public MinimalUptimePollingConnection(PollingInputConnection connection, boolean keepOpen) {
        super(connection, keepOpen);

    }

    /**
     * On a ConnectionException the poll's reconnect is released only if one is held, so the
     * parent's usage count is not decremented twice; the exception is then rethrown unchanged.
     */
    public boolean receiveMessage(Message message) throws ConnectionException {
        try {
            return super.receiveMessage(message);
        } catch (ConnectionException ce) {
            if (this.connected) {
                this.connected = false;
                doDropConnection();
            }
            throw ce;
        }
    }

    public boolean isInputAvailable() throws ConnectionFailedException {
        boolean available = false;
        // Reconnects only when polling does not already hold the connection; any other
        // ConnectionException is wrapped in ConnectionFailedException to fit this method's throws
        // clause.
        if (!this.connected) {
            try {
                doReconnect();
                this.connected = true;
            } catch (ConnectionFailedException cfe) {
                throw cfe;
            } catch (ConnectionException ce) {
                throw new ConnectionFailedException(decodeString6(""), ce);
            }

        }

        try {
            available = ((PollingInputConnection) super.getDelegate()).isInputAvailable();
        } finally {
            // Releases the hold when there is no input or the check threw, so an idle poll leaves
            // the delegate unused.
            if (!available) {
                this.connected = false;
                doDropConnection();
            }
        }
        return available;
    }

    public int getRefreshDelay() {
        return ((PollingInputConnection) super.getDelegate()).getRefreshDelay();
    }

    /** Whether polling currently holds a reconnect on the underlying connection. */
    private boolean connected;

    /** XORs every character with a repeating five-value key. */
    private static String decodeString6(String s) {
        if (s.length() == 0) return s;
        char[] value = s.toCharArray();
        int i = 0;
        do {
            value[i] ^= (i % 5 == 0 ? 's'
                    : i % 5 == 1 ? 0x1E : i % 5 == 2 ? '|' : i % 5 == 3 ? 'n' : 'x');
            i++;
        } while (i < value.length);
        return new String(value);
    }
}
