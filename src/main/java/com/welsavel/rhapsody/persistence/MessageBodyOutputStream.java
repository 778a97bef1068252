package com.welsavel.rhapsody.persistence;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  An OutputStream that writes information to the body
 *  of a Message.
 *<p>
 *  All bytes are passed straight to the message with no
 *  local buffering.
 *
 */
class MessageBodyOutputStream extends OutputStream
{
    /**
     *  The Message whose body is written.
     */
    Message     message;

    /**
     *  Creates a new MessageBodyOutputStream with an internal
     *  reference to the corresponding Message.
     *
     *  @param message  Message whose body is written.
     */
    MessageBodyOutputStream( Message message )
    {
        this.message = message;
    }

    /**
     *  Writes an array of bytes to the output stream.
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
        this.message.writeBody( bytes, offset, length );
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
        this.message.writeBody( bytes );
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
        byte[] bytes = new byte[1];
        bytes[0] = (byte) b;

        this.message.writeBody( bytes );
    }

    /**
     *  Closes the stream by committing the write to the message.
     *
     *  @exception IOException  I/O error closing stream.
     */
    public void close()
        throws IOException
    {
        this.message.commitWrite();
    }
}
