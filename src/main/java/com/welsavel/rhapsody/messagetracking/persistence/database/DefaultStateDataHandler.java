/*
 * Stores only the original message's control ID as a tracking state's data. Serialising writes
 * that ID with MessageControlIdHandler. Reading it back wraps the decoded ID in a
 * DefaultStateParamInfo tied to this handler. The byte layout is whatever MessageControlIdHandler
 * writes and reads, and a new handler is made on each call.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackingState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DefaultStateDataHandler extends AbstractStateDataHandler {


    protected void doSerialise(TrackingState trackingState, DataOutputStream dos) throws IOException, InterruptedException
    {
        
        // A null anywhere in this chain throws before any byte is written to the stream.
        final MessageControlId messageControlId = trackingState.getOriginalMessageInformation().getMessageControlId();

        new MessageControlIdHandler().serialiseMessageControlId(messageControlId, dos);

    }
    
    
    protected TrackingStateParamInfo doGetStateDataParamInfo(DataInputStream dis) throws IOException, DBException, InterruptedException 
    {
        
        final MessageControlId messageControlId = new MessageControlIdHandler().deserialiseMessageControlId(dis);
    
        // Passing this lets the returned info refer back to the handler that decoded it.
        return new DefaultStateParamInfo(this, messageControlId);

    }
  
}
