/*
 * Extends the default state record with two resend counters and a connection ID. They are written
 * after the fields of DefaultStateDataHandler and read back in the same order. The resend-ordered,
 * resend-delayed and success handlers append their own fields after these.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SentStateDataHandler
extends DefaultStateDataHandler {
    protected void doSerialise(TrackingState trackingState, DataOutputStream dostream) throws IOException, InterruptedException {
        super.doSerialise(trackingState, dostream);
        SentState state = (SentState)trackingState;
        dostream.writeInt(state.getTimeoutResendCount());
        dostream.writeInt(state.getResponseCodeResendCount());
        // writeUTF writes a two-byte length and then the text; a null connection ID string would
        // make it throw.
        dostream.writeUTF(state.getConnectionIdString());
    }

    protected TrackingStateParamInfo doGetStateDataParamInfo(DataInputStream distream) throws IOException, DBException, InterruptedException {
        TrackingStateParamInfo stateParamInfo = super.doGetStateDataParamInfo(distream);
        int timeoutResendCount = distream.readInt();
        int responseCodeResendCount = distream.readInt();
        // The connection ID is read only if bytes remain. A record that ends after the two
        // counters therefore gives a null connection ID instead of an EOFException.
        String connectionId = distream.available() > 0 ? distream.readUTF() : null;
        return new SentParamInfo(this, timeoutResendCount, responseCodeResendCount, connectionId, stateParamInfo);
    }
}
