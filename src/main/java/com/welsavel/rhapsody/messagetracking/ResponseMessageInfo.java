package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;

public interface ResponseMessageInfo
    extends TrackedMessageInfo
{
    /**
     * Gets the valiation code from the response message.
     *
     * @return A validation code or <code>null</code>.
     */
    String getResponseCode();
    
    AcknowledgementType getAcknowledgementType();
}
