/*
 * Response info that carries no extracted data: a null control id, an empty name and code, and an
 * UNKNOWN acknowledgement type.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;

class UnknownResponseMessageInfo implements ResponseMessageInfo {
    private final DefaultScheme scheme;

    UnknownResponseMessageInfo(DefaultScheme scheme) {
        this.scheme = scheme;
    }

    public MessageControlId getMessageControlId() {
        return null;
    }

    public String getMessageName() {
        return "";
    }

    public String getResponseCode() {
        return "";
    }

    public AcknowledgementType getAcknowledgementType() {
        return AcknowledgementType.UNKNOWN;
    }
}
