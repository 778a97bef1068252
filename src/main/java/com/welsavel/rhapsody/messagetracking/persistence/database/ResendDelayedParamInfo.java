package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

class ResendDelayedParamInfo implements ResendDelayedStateParamInfo
{
    private final SentStateParamInfo sentInfo;
    private final long delayStarted;

    private final ResendDelayedStateDataHandler handler;

    ResendDelayedParamInfo(
            ResendDelayedStateDataHandler handler, SentStateParamInfo sentInfo, long delayStarted)
    {
        this.handler = handler;
        this.sentInfo = sentInfo;
        this.delayStarted = delayStarted;
    }

    /**
     @return    the MCID
     */
    public MessageControlId getMessageControlId()
    {
        return this.sentInfo.getMessageControlId();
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

    /**
     @return    the time the resend delay started
     */
    public long getDelayStarted()
    {
        return this.delayStarted;
    }
}
