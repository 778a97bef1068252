package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.TrackingState;

import java.io.IOException;

/**
 Handler for the tracking state data.<p/>

 State data can be serialised to a byte[] representation and read back from it through a
 {@link TrackingStateParamInfo} accessor.
 */
public interface TrackingStateDataHandler
{
    /**
     Serialises the state data of the given state into a byte[].<p/>

     This serialised data can be used as the input to
     {@link #getStateDataParamInfo getStateDataParamInfo} to create an accessor object.

     @return the state data
     @param  state the state from which get the state data
     @throws IOException if an I/O error occurs
     @throws InterruptedException if thread interruption occurs
     */
    byte[] getSerialisedStateData(TrackingState state) throws IOException, InterruptedException;

    /**
     Provides an instance of {@link TrackingStateParamInfo} for the given state data.
     @param      stateData the serialised state data
     @return     the {@link TrackingStateParamInfo} instance
     @throws     IOException if an I/O error occurs
     @throws     DBException if a database error occurs
     @throws     InterruptedException if thread interruption occurs
     @see        TrackingStateDataHandler#getSerialisedStateData
     */
    TrackingStateParamInfo getStateDataParamInfo(byte[] stateData)
            throws IOException, DBException, InterruptedException;
}
