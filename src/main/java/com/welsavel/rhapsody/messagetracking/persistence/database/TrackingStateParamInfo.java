package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

/**
 An interface for accessing basic tracking state data.
 */
public interface TrackingStateParamInfo
{
    /**
     @return    the MCID
     */
    MessageControlId getMessageControlId();
}
