package com.welsavel.rhapsody.persistence;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 *  An OutputStream that forwards every write, flush and close
 *  to a wrapped ObjectOutput.
 *
 */
class ObjectOutputAdapter extends OutputStream
{
    /**
     *  The Message this stream belongs to.
     */
    private final Message           message;

    /**
     *  An internal reference to the wrapped ObjectOutput.
     */
    private final ObjectOutput      output;

    /**
     *  Creates a new ObjectOutputAdapter with an internal
     *  reference to the corresponding Message and ObjectOutput.
     *
     *  @param message  Message this stream belongs to.
     *  @param output   Wrapped output.
     *
     *  @exception IOException  I/O error preparing the output stream.
     */
    ObjectOutputAdapter( Message message, ObjectOutput output )
        throws IOException
    {
        super();

        this.message = message;
        this.output = output;
    }

    /**
     *  Writes a single byte to the stream.
     *
     *  @param b    Byte to write.
     *
     *  @exception IOException  I/O error writing to stream.
     */
    public void write( int b )
        throws IOException
    {
        this.output.write( b );
    }

    /**
     *  Writes an array of bytes to the output stream.
     *
     *  @param bytes    Array of bytes to write.
     *
     *  @exception IOException  I/O error writing to stream.
     */
    public void write( byte[] bytes )
        throws IOException
    {
        this.output.write( bytes );
    }

    /**
     *  Write an array of bytes to the output stream.
     *
     *  @param bytes    Array of bytes to write with offset and length.
     *  @param offset   Offset to start at.
     *  @param length   Bytes to write.
     *
     *  @exception IOException  I/O error writing to stream.
     */
    public void write( byte[] bytes, int offset, int length )
        throws IOException
    {
        this.output.write( bytes, offset, length );
    }

    /**
     *  Flushes the data to the stream.
     *
     *  @exception IOException  I/O error writing to stream.
     */
    public void flush()
        throws IOException
    {
        this.output.flush();
    }

    /**
     *  Closes the stream.
     *
     *  @exception IOException  I/O error closing stream.
     */
    public void close()
        throws IOException
    {
        this.output.close();
    }
}
