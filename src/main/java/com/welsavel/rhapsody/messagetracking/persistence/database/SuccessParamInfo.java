package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;

class SuccessParamInfo implements SuccessStateParamInfo
{
    private final SentStateParamInfo sentInfo;
    private final long responseMessageId;
    private final ResponseMessageInfo responseInfo;

    private final SuccessStateDataHandler handler;

    SuccessParamInfo(SuccessStateDataHandler handler, SentStateParamInfo sentInfo,
                     long responseMessageId, ResponseMessageInfo responseInfo)
    {
        this.handler = handler;
        this.sentInfo = sentInfo;
        this.responseMessageId = responseMessageId;
        this.responseInfo = responseInfo;
    }

    /**
     @return    the MCID
     */
    public MessageControlId getMessageControlId()
    {
        return this.sentInfo.getMessageControlId();
    }

    /**
     @return    the ID of the response message
     */
    public long getResponseMessageId()
    {
        return this.responseMessageId;
    }

    /**
     @return    the response message information
     */
    public ResponseMessageInfo getResponseMessageInfo()
    {
        return this.responseInfo;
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
