/*
 * Appends the time the resend delay started to the sent-state record. Serialising writes the
 * parent's fields and then one long; reading parses the parent's fields and then that long. Both
 * sides must keep this order.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResendDelayedStateDataHandler
extends SentStateDataHandler {
    protected void doSerialise(TrackingState trackingState, DataOutputStream dostream) throws IOException, InterruptedException {
        super.doSerialise(trackingState, dostream);
        ResendDelayedState state = (ResendDelayedState)trackingState;
        // Written after all sent-state fields as eight big-endian bytes.
        dostream.writeLong(state.getDelayStarted());
    }

    protected TrackingStateParamInfo doGetStateDataParamInfo(DataInputStream distream) throws IOException, DBException, InterruptedException {
        // The cast relies on the parent returning SentStateParamInfo. The delay start is read only
        // after the parent has consumed its own fields.
        SentStateParamInfo stateParamInfo = (SentStateParamInfo)super.doGetStateDataParamInfo(distream);
        long delayStarted = distream.readLong();
        return new ResendDelayedParamInfo(this, stateParamInfo, delayStarted);
    }
}
