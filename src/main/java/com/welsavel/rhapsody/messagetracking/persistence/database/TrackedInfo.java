/*
 * Carries the message control id and name of a tracked message as values fixed at construction,
 * for callers reading them through TrackedMessageInfo. Both getters return the stored references
 * directly, so a null argument comes back as null.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;

class TrackedInfo implements TrackedMessageInfo
{
    private final MessageControlId messageControlId;
    private final String messageName;

    private final TrackingStateBuilder builder;

    TrackedInfo(TrackingStateBuilder builder, MessageControlId messageControlId, String messageName)
    {
        this.builder = builder;
        this.messageControlId = messageControlId;
        this.messageName = messageName;
    }

    /**
     @return the MCID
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
