package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

class ResendOrderedParamInfo implements ResendOrderedStateParamInfo
{
    private final SentStateParamInfo sentInfo;
    private final int reason;

    private final ResendOrderedStateDataHandler handler;

    ResendOrderedParamInfo(ResendOrderedStateDataHandler handler, SentStateParamInfo sentInfo, int reason)
    {
        this.handler = handler;
        this.sentInfo = sentInfo;
        this.reason = reason;
    }

    /**
     @return    the MCID
     */
    public MessageControlId getMessageControlId()
    {
        return this.sentInfo.getMessageControlId();
    }

    /**
     @return    the reason for being ordered
     */
    public int getReason()
    {
        return this.reason;
    }

    /**
     Returns the number of resends due to timeout responses.
     @return         the number of timeout responses
     */
    public int getTimeoutResendCount()
    {
        return this.sentInfo.getTimeoutResendCount();
    }

    /**
     Returns the number of resends due to retryable responses.
     @return         the number of retryable responses
     */
    public int getResponseCodeResendCount()
    {
        return this.sentInfo.getResponseCodeResendCount();
    }

    /**
     @return    the connection from which this message was received
     */
    public String getConnectionId()
    {
        return this.sentInfo.getConnectionId();
    }
}
