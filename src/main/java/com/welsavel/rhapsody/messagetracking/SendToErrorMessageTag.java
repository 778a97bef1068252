/*
 * Message tag that carries an error message string, fixed at construction and returned unchanged
 * by its getter.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

public class SendToErrorMessageTag
    implements MessageTag
{
    /**
     * Set once in the constructor and may be null.
     */
    private final String errorMessage;

    public SendToErrorMessageTag(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
