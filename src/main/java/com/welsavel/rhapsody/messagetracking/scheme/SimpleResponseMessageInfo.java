/*
 * Immutable holder for what ResponseMessageParser extracts from one response: the message name,
 * control id, response code and acknowledgement type. The control id may be null when no id fields
 * are configured. The code is empty when no code fields are configured.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;

class SimpleResponseMessageInfo implements ResponseMessageInfo {
    private final String messageName;
    private final MessageControlId messageControlId;
    private final String responseCode;
    private final AcknowledgementType acknowledgementType;
    private final ResponseMessageParser owner;

    /**
     * Values are stored exactly as given, with no null checks or copying.
     */
    SimpleResponseMessageInfo(ResponseMessageParser owner, String messageName, MessageControlId messageControlId, String responseCode, AcknowledgementType acknowledgementType) {
        this.owner = owner;
        this.messageName = messageName;
        this.messageControlId = messageControlId;
        this.responseCode = responseCode;
        this.acknowledgementType = acknowledgementType;
    }

    public String getMessageName() {
        return messageName;
    }

    public MessageControlId getMessageControlId() {
        return messageControlId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public AcknowledgementType getAcknowledgementType() {
        return acknowledgementType;
    }
}
