/*
 * Extends the sent-state record with the response that completed the message. After the parent's
 * fields it writes, in order, the response message ID, the response's control ID, its message
 * name, its response code and its acknowledgement type name. Reading follows the same order and
 * rebuilds a ResponseInfo. The control ID uses MessageControlIdHandler's stream format so it can
 * sit inline in this record.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SuccessStateDataHandler
extends SentStateDataHandler {
    protected void doSerialise(TrackingState trackingState, DataOutputStream dostream) throws IOException, InterruptedException {
        super.doSerialise(trackingState, dostream);
        SuccessState state = (SuccessState)trackingState;
        long responseMessageId = state.getResponseMessageId();
        ResponseMessageInfo rmi = state.getResponseMessageInfo();
        // The state's response info must be non-null. Its control ID may be null, which is then
        // written as the null marker.
        MessageControlId mci = rmi.getMessageControlId();
        dostream.writeLong(responseMessageId);
        MessageControlIdHandler serialiser = new MessageControlIdHandler();
        serialiser.serialiseMessageControlId(mci, dostream);
        dostream.writeUTF(rmi.getMessageName());
        dostream.writeUTF(rmi.getResponseCode());
        // The acknowledgement type is stored by name and read back with
        // AcknowledgementType.valueOf, so getName must return a value that valueOf accepts.
        dostream.writeUTF(rmi.getAcknowledgementType().getName());
    }

    protected TrackingStateParamInfo doGetStateDataParamInfo(DataInputStream distream) throws IOException, DBException, InterruptedException {
        SentStateParamInfo stateParamInfo = (SentStateParamInfo)super.doGetStateDataParamInfo(distream);
        long responseMessageId = distream.readLong();
        MessageControlIdHandler serialiser = new MessageControlIdHandler();
        // Reads in place from the same stream, consuming exactly the count and the parts that
        // serialiseMessageControlId wrote.
        MessageControlId mci = serialiser.deserialiseMessageControlId(distream);
        String messageName = distream.readUTF();
        String responseCode = distream.readUTF();
        AcknowledgementType acknowledgementType = AcknowledgementType.valueOf(distream.readUTF());
        // Collects the response fields into one ResponseInfo, which TrackingStateBuilder passes to
        // the success state.
        ResponseInfo rmi = new ResponseInfo(this, responseCode, acknowledgementType, mci, messageName);
        return new SuccessParamInfo(this, stateParamInfo, responseMessageId, rmi);
    }
}
