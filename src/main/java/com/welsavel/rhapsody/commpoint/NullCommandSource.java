/*
 * Supplies a CommandSource that does nothing. Its start, shutdown and event methods are empty, its
 * help and config strings are empty, and it gives no log stream. It can fill a command-source slot
 * where no real source of commands exists.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.admin.CommandSource;
import com.welsavel.rhapsody.admin.exception.LogOutputStreamNotReadyException;
import com.welsavel.rhapsody.event.SMEEvent;

import java.io.OutputStream;

class NullCommandSource implements CommandSource {
    ///////////////////////////////////////////////////////////////////////
    // CommandSource implementation
    ///////////////////////////////////////////////////////////////////////
    public void start() {}
    public void shutDown() {}
    public String getLocation() { return decodeString( "" ); }
    public String getHelpString() { return ""; }
    /**
     * Returns null rather than throwing LogOutputStreamNotReadyException, so a caller that writes
     * to the result must check for null first.
     */
    public OutputStream getLogOutputStream() throws LogOutputStreamNotReadyException { return null; }

    public String getConfig() { return ""; }
    /**
     * Events are dropped without any effect.
     */
    public void receiveEvent( SMEEvent e ) {}
    
    // Restores an obfuscated literal by XOR-ing each character with a repeating five-value key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int n = chars.length;
        if (n == 0) return str;
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 105 : ((i % 5 == 1) ? 126 : ((i % 5 == 2) ? 62 : ((i % 5 == 3) ? 99 : 122)));
            i++;
        } while (i < n);
        return new String(chars);
    }
}
