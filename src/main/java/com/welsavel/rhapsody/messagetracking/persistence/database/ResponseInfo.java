/*
 * Holds the details of a response message: its response code, acknowledgement type, message
 * control id and name. All are fixed in the constructor, and the getters return them unchanged,
 * except that a missing acknowledgement type is reported as UNKNOWN.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;

class ResponseInfo implements ResponseMessageInfo
{
    private final String responseCode;
    private final AcknowledgementType acknowledgementType;
    private final MessageControlId messageControlId;
    private final String messageName;

    private final SuccessStateDataHandler handler;

    ResponseInfo(SuccessStateDataHandler handler, String responseCode,
                 AcknowledgementType acknowledgementType, MessageControlId messageControlId, String messageName)
    {
        this.handler = handler;
        this.responseCode = responseCode;
        this.acknowledgementType = acknowledgementType;
        this.messageControlId = messageControlId;
        this.messageName = messageName;
    }

    /**
     @return    the response code
     */
    public String getResponseCode()
    {
        return this.responseCode;
    }

    /**
     @return    the acknowledgement type
     @see       AcknowledgementType
     */
    public AcknowledgementType getAcknowledgementType()
    {
        // A null type given to the constructor is stored as it is and mapped only here, so this
        // getter never returns null.
        return ((this.acknowledgementType != null) ? this.acknowledgementType :
                AcknowledgementType.UNKNOWN);
    }

    /**
     @return    the MCID
     */
    public MessageControlId getMessageControlId()
    {
        return this.messageControlId;
    }

    /**
     @return    the message name
     */
    public String getMessageName()
    {
        return this.messageName;
    }
}
