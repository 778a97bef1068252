/*
 * Adapts an ObjectInput to the InputStream API by passing each read, skip, available and close
 * call to it unchanged. Positions and end-of-stream results are therefore those of the
 * ObjectInput.
 */
package com.welsavel.rhapsody.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * InputStream class used to read a Message body from an ObjectInput.
 */
class MessageInputStream extends InputStream
{
    private final ObjectInput input;
    private final Message message;

    MessageInputStream(Message msg, ObjectInput oi) throws IOException
    {
        this.message = msg; 
        this.input = oi;
    }

    public int read() throws IOException
    {
        // A return of -1 at end of input reaches the caller as is.
        return input.read();
    }

    public int read(byte[] b) throws IOException
    {
        return input.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return input.read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        return input.skip(n);
    }

    public int available() throws IOException
    {
        return input.available();
    }

    public void close() throws IOException
    {
        // Closing this stream also closes the wrapped ObjectInput.
        input.close();
    }
}
