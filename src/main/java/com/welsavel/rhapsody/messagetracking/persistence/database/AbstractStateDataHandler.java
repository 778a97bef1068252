/*
 * Turns a tracking state into a byte array and turns such bytes back into parameter info, using a
 * template pattern. Each public method wraps the data in an in-memory Data stream, hands it to a
 * subclass hook, and then closes the stream. Subclasses supply only the field encoding in
 * doSerialise and doGetStateDataParamInfo. Those two hooks must write and read the same layout for
 * a round trip to work.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.TrackingState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractStateDataHandler implements TrackingStateDataHandler {

    // Shared flag read by the database access classes of this package
    public static int sharedCounter;

    public byte[] getSerialisedStateData(TrackingState trackingState) throws IOException, InterruptedException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            doSerialise(trackingState, dos);
            // The flush pushes any bytes still buffered in the DataOutputStream into the array
            // before toByteArray copies it out. An IOException from the later close is swallowed,
            // so it never replaces the result or an exception from the hook.
            dos.flush();
            return bos.toByteArray();
        } finally {
            try {
                dos.close();
            } catch (IOException ignored) { }
        }
    }


    public TrackingStateParamInfo getStateDataParamInfo(byte[] stateData) throws IOException, DBException, InterruptedException {
        final ByteArrayInputStream bis = new ByteArrayInputStream(stateData);
        final DataInputStream dis = new DataInputStream(bis);
        try {
            // The reader is positioned at the first byte, so the hook must consume the data in the
            // order doSerialise wrote it.
            return doGetStateDataParamInfo(dis);
        } finally {
            try {
                dis.close();
            } catch (IOException ignored) { }
        }
    }


    protected abstract void doSerialise(TrackingState trackingState, DataOutputStream dos) throws IOException, InterruptedException; 

    protected abstract TrackingStateParamInfo doGetStateDataParamInfo(final DataInputStream dis) throws IOException, DBException, InterruptedException;

}
