/*
 * Wraps one message control id as the basic TrackingStateParamInfo accessor. It returns exactly
 * the value given at construction, null included.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

class DefaultStateParamInfo implements TrackingStateParamInfo
{
    private final MessageControlId messageControlId;

    private final DefaultStateDataHandler handler;

    DefaultStateParamInfo(DefaultStateDataHandler handler, MessageControlId messageControlId)
    {
        this.handler = handler;
        this.messageControlId = messageControlId;
    }

    /**
     @return    the MCID
     */
    public MessageControlId getMessageControlId()
    {
        return this.messageControlId;
    }
}
