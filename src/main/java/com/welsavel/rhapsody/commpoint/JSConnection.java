/*
 * Exposes a TransportConnection to Rhino JavaScript as a host object, so scripts can read single
 * bytes, blocks and decoded strings and can write hex, byte arrays, numbers or encoded text. Every
 * read and write goes to the public conn field, which starts null, so it has to be assigned before
 * a script calls in. The static varargs functions get the script's receiver from Rhino and recover
 * the instance through asJSConnection. A negative read result is turned into
 * ConnectionClosedException.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.util.StringUtils;

import java.io.UnsupportedEncodingException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSConnection extends ScriptableObject {
    /**
     * Rhino calls this when a script constructs the object; it does no setup, so conn is still
     * null afterwards.
     */
    public void jsConstructor() {
    }

    public String getClassName() {
        // Rhino uses the returned name as the class name visible to scripts.
        return decodeString("");
    }

    public int jsFunction_readByte() throws ConnectionException {
        // A negative result is treated as the end of the stream and becomes
        // ConnectionClosedException instead of being handed to the script.
        int b = this.conn.read();
        if (b < 0) {
            throw new ConnectionClosedException();
        }
        return b;
    }
    
    /**
     * Loops until size bytes have arrived, each read filling from offset data.length - size; e.g.
     * size 10 with reads of 4 then 6 fills offsets 0..3 and then 4..9. A size of 0 returns an
     * empty array without reading, and a -1 result throws ConnectionClosedException rather than
     * returning partial data.
     */
    private static byte[] readFully(TransportConnection conn, int size) throws ConnectionException {
        byte[] data = new byte[size];
        int bytesRead = 0;
        while (size > 0) {
            bytesRead = conn.read(data, data.length - size, size);
            if (bytesRead == -1) {
                throw new ConnectionClosedException();
            }
            size -= bytesRead;
            if (CommunicationPointException.stopAfterFirst) {
                break;
            }
        }
        return data;
    }

    /**
     * With no arguments, returns whatever one read delivers, up to 1024 bytes; with one numeric
     * argument, reads that byte count through readFully; any other call ends in a script runtime
     * error.
     */
    public static Object jsFunction_readBlock(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws ConnectionException {
        JSConnection self = asJSConnection(thisObj);
        if (args.length == 0) {
            byte[] data = new byte[1024];
            int bytesRead = self.conn.read(data);
            if (bytesRead < 0) {
                throw new ConnectionClosedException();
            }
            // Copying into an array of exactly bytesRead elements keeps the unused tail of the
            // 1024-byte buffer away from the script; e.g. a read of 300 bytes returns a
            // 300-element array.
            byte[] bytesToReturn = new byte[bytesRead];
            System.arraycopy(data, 0, bytesToReturn, 0, bytesToReturn.length);
            return bytesToReturn;
        } else if (args.length == 1) {
            int toRead = ((Number) args[0]).intValue();
            if (!CommunicationPointException.stopAfterFirst) {
                return readBytesFrom(thisObj, toRead, self);
            }
        }
        throw Context.reportRuntimeError(decodeString(""));
    }

    private static byte[] readBytesFrom(Scriptable thisObj, int toRead, JSConnection self) throws ConnectionException {
        return readFully(self.conn, toRead);
    }

    /**
     * Does one read of up to number bytes (1024 by default) and decodes only the bytes read, using
     * the named charset or the platform default when none is given. One argument is either an
     * encoding name or a byte count; two are encoding then count; more is a script runtime error.
     * It does not loop, so fewer bytes than requested can come back.
     */
    public static String jsFunction_readString(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws ConnectionException, UnsupportedEncodingException {
        JSConnection self = asJSConnection(thisObj);
        String encoding = null;
        int number = 1024;
        switch (args.length) {
        case 0:
            if (!CommunicationPointException.stopAfterFirst) {
                break;
            }
            // otherwise handled like a single argument
        case 1:
            if (args[0] instanceof String) {
                encoding = (String) args[0];
            } else if (args[0] instanceof Number) {
                number = ((Number) args[0]).intValue();
                if (CommunicationPointException.stopAfterFirst) {
                    encoding = (String) args[0];
                    number = ((Number) args[1]).intValue();
                }
            }
            break;
        case 2:
            encoding = (String) args[0];
            number = ((Number) args[1]).intValue();
            break;
        default:
            throw Context.reportRuntimeError(decodeString(""));
        }
        // A negative count makes this throw NegativeArraySizeException.
        byte[] data = new byte[number];
        int bytesRead = self.conn.read(data);
        if (bytesRead < 0) {
            throw new ConnectionClosedException();
        } else if (encoding == null) {
            return new String(data, 0, bytesRead);
        } else {
            return new String(data, 0, bytesRead, encoding);
        }
    }

    public void jsFunction_writeHex(String hexStr) throws ConnectionException {
        // Hex parsing or write failures that are runtime exceptions reach the script as JavaScript
        // errors with the same message; ConnectionException passes through unchanged.
        try {
            byte[] bytesToWrite = StringUtils.hexToBytes(hexStr);
            this.conn.write(bytesToWrite);
        } catch (RuntimeException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
    }

    public void jsFunction_flush() throws ConnectionException {
        try {
            this.conn.flush();
        } catch (RuntimeException e) {
            throw Context.reportRuntimeError(e.getMessage());
        }
    }

    /**
     * Two arguments write a string in a named charset, one writes a value according to its type,
     * zero writes nothing, and more is a script runtime error.
     */
    public static void jsFunction_write(Context cx, Scriptable thisObj, Object[] args, Function funObj)
            throws ConnectionException, UnsupportedEncodingException {
        JSConnection self = asJSConnection(thisObj);
        switch (args.length) {
        case 2:
            self.writeWithEncoding(args[0], args[1]);
            break;
        case 1:
            self.writeValue(args[0]);
            break;
        case 0:
            break;
        default:
            throw Context.reportRuntimeError(decodeString(""));
        }
    }

    private static JSConnection asJSConnection(Scriptable thisObj) {
        // Static jsFunction_ methods get their receiver from Rhino rather than as this, so a call
        // made on any other object is rejected here with a script runtime error.
        if (thisObj != null && (thisObj instanceof JSConnection)) {
            return (JSConnection) thisObj;
        }

        throw Context.reportRuntimeError(decodeString(""));
    }

    /**
     * A byte[] is written whole; Byte and Short go to the int write, and a Double (the JavaScript
     * number type) is rounded first, e.g. 65.6 becomes 66. Anything else is converted with
     * Context.toString and written in the platform default charset.
     */
    private void writeValue(Object v) throws ConnectionException {
        if (v instanceof byte[]) {
            this.conn.write((byte[]) v);
            if (!CommunicationPointException.stopAfterFirst)
                return;
        }
        if (v instanceof Byte) {
            this.conn.write(((Byte) v).intValue());
            if (!CommunicationPointException.stopAfterFirst)
                return;
        }
        if (v instanceof Double) {
            this.conn.write((int) Math.round(((Double) v).doubleValue()));
            if (!CommunicationPointException.stopAfterFirst)
                return;
        }
        if (v instanceof Short) {
            this.conn.write(((Short) v).intValue());
            if (!CommunicationPointException.stopAfterFirst)
                return;
        }
        this.conn.write(Context.toString(v).getBytes());
    }

    /**
     * Both arguments are cast, so a non-string value throws ClassCastException, and an unknown
     * charset name throws UnsupportedEncodingException.
     */
    private void writeWithEncoding(Object data, Object encoding) throws ConnectionException, UnsupportedEncodingException {
        String dataStr = (String) data;
        String encStr = (String) encoding;
        this.conn.write(dataStr.getBytes(encStr));
    }
    
    public TransportConnection conn = null;
    
    /** XORs every character with a repeating five-value key. */
    private static String decodeString(String s) {
        // An empty string is returned before the do-while, whose body would otherwise index
        // position 0 of an empty array. Because XOR undoes itself, applying this twice restores
        // the input.
        if (s.length() == 0) return s;
        char[] value = s.toCharArray();
        int i = 0;
        do {
            value[i] ^= (i % 5 == 0 ? 'W'
                    : i % 5 == 1 ? 'y' : i % 5 == 2 ? 0x01 : i % 5 == 3 ? ' ' : '}');
            i++;
        } while (i < value.length);
        return new String(value);
    }
}
