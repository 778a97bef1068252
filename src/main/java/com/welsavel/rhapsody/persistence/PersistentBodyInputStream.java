/*
 * Byte-array stream over a persistent body's data; its close also lowers that body's reader count
 * and releases the body if it is idle.
 */
package com.welsavel.rhapsody.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class PersistentBodyInputStream extends ByteArrayInputStream
{
    private final PersistentMessageBody body;
    
    PersistentBodyInputStream(PersistentMessageBody pmb, byte[] data)
    {
        super(data);
        
        this.body = pmb;
    }

    public void close() throws IOException
    {
        // Holding the body's monitor keeps the decrement and the idle check together, so no other
        // thread can change the count between them.
        synchronized (body) {
            PersistentMessageBody.decrementReaders(body);
            PersistentMessageBody.releaseIfIdle(body);
        }
        
        super.close();
    }

}
