/*
 * Appends a reason code to the sent-state record. The int is written after the parent's fields and
 * read back at the same position. TrackingStateBuilder later passes it on when it builds a
 * resend-ordered state.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.states.ResendOrderedState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResendOrderedStateDataHandler
extends SentStateDataHandler {
    protected void doSerialise(TrackingState trackingState, DataOutputStream dostream) throws IOException, InterruptedException {
        super.doSerialise(trackingState, dostream);
        ResendOrderedState state = (ResendOrderedState)trackingState;
        // Written after all sent-state fields as a four-byte int.
        dostream.writeInt(state.getReason());
    }

    protected TrackingStateParamInfo doGetStateDataParamInfo(DataInputStream distream) throws IOException, DBException, InterruptedException {
        // The parent must consume exactly its own fields first, so the stream is positioned at the
        // reason when it is read here.
        SentStateParamInfo stateParamInfo = (SentStateParamInfo)super.doGetStateDataParamInfo(distream);
        int reason = distream.readInt();
        return new ResendOrderedParamInfo(this, stateParamInfo, reason);
    }
}
