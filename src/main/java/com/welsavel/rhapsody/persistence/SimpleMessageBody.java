/*
 * In-memory message body used first for writing and then for reading. Bytes are appended to a
 * buffer until finishWrite copies them into the body array and drops the buffer, after which the
 * body can be read. Each message that reads gets its own stream, kept in a map, so several
 * messages can read the same bytes on their own, and finishRead discards that stream.
 * write(DataOutput) and read(DataInput) move the body as a long length followed by its bytes.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.mapper.MessageContent;
import com.welsavel.rhapsody.util.BufferPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SimpleMessageBody implements MessageBody 
{
    /**
     * Null until finishWrite runs; bodySize reports 0 until then.
     */
    protected byte[] body = null;
    
    /**
     * A non-null buffer means the body is writable; it becomes null once and is never reset.
     */
    protected ByteArrayOutputStream output = new ByteArrayOutputStream();
    
    /**
     * Read streams keyed by Message, guarded by synchronizing on the map itself.
     */
    protected HashMap inputs = new HashMap();
  
  
  
    public MessageBody newBody() {
      return new SimpleMessageBody();
    }

    
    public MessageContent getParsedBody(Message message) {
      throw new UnsupportedOperationException();
    }
    
    public InputStream getAsStream() throws MessageNotReadableException, InterruptedException
    {
        // Reading before finishWrite is rejected, because the body array is not set yet.
        if (isWritable()) {
            throw new MessageNotReadableException();
        }
        
        return new ByteArrayInputStream(body);
    }

    public int read(Message message, byte[] buffer, int offset, int length) 
    throws MessageNotReadableException, InterruptedException 
    {
        ByteArrayInputStream bais = null;
        
        if (isWritable()) {
            throw new MessageNotReadableException();
        }
        
        synchronized(inputs) {
            // Lookup and insert happen under one lock, so two threads reading for the same message
            // share one stream and never create two.
            bais = (ByteArrayInputStream)inputs.get(message);
            
            if (bais == null) {
                bais = new ByteArrayInputStream(body);
                inputs.put(message, bais);
            }
        }
        
        // Reads outside the lock and returns -1 once this message's stream is used up.
        return bais.read(buffer,offset, length);
    }

    
    public void finishRead(Message message) 
    {
        ByteArrayInputStream bais = null;
        synchronized (inputs) {
            // Removing the stream means a later read for the same message starts again from byte
            // 0.
            bais = (ByteArrayInputStream)inputs.remove(message);
        }
        
        if (bais != null) {
            try { bais.close(); } catch (IOException ie) {}
        }
    }

    public synchronized long bodySize()
    {
        if (body == null) {
            return 0;
        } 
        
        return body.length;
    }
    
    
    
    public synchronized void write(byte[] data, int offset, int length)
    throws MessageNotWritableException 
    {
    
        // Once finishWrite has run, every write is rejected.
        if (output == null) 
            throw new MessageNotWritableException();
        
        output.write(data, offset, length);
    }

    public synchronized void finishWrite() {
        
        if (output != null) {
            // Only the first call takes a copy; later calls find the buffer null and do nothing.
            body = output.toByteArray();
            
            try { output.close(); } catch (IOException ie) {}
            
            output = null;
        }
    }
    

    /**
     * Gets a value indicating whether the body is currently in a state where 
     * it will accept writes from the application via its write() method.
     * @return true if the body is currently writable; false otherwise
     */
    public synchronized boolean isWritable() 
    {
        return (output != null);
    }


    public void write(DataOutput output) throws IOException, MessageNotReadableException, InterruptedException {
        InputStream datain = getAsStream();
        
        // The length goes first as a long, so read(DataInput) knows how many bytes follow.
        output.writeLong(bodySize());
            
        byte[] buff = BufferPool.getBuffer();
        int read;
        do {
           read = datain.read(buff);
            // End of stream closes the source and leaves the loop.
            if (read == -1) {
               datain.close();
               break;
            }
            output.write(buff, 0, read);
        }
        while (true);
            
        BufferPool.returnBuffer(buff);
    
    }
    

    public void read(DataInput input) throws IOException, MessageNotWritableException {
        byte[] buff = new byte[1024];
        
        // Reads the length prefix written by write(DataOutput).
        long bytesLeft = input.readLong();
        
        long readNow = 0;
        while (readNow < bytesLeft) {
           
           //read some amount
           int toread = (bytesLeft - readNow > buff.length ? buff.length : (int) (bytesLeft - readNow)); 
           input.readFully(buff, 0, toread);
            
           // Each chunk passes through write, so the body must still be writable or
           // MessageNotWritableException is thrown.
           write(buff, 0, toread);
            
           readNow += toread;
         
        }
        
        // Freezes the bytes read so far as the readable body.
        finishWrite();
    }   
}
