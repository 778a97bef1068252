/*
 * Immutable pair of message name and control id, produced by TrackedMessageParser for one tracked
 * message; the control id is null when the configuration lists no id fields.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;

class SimpleTrackedMessageInfo implements TrackedMessageInfo {
    private final MessageControlId messageControlId;
    private final String messageName;
    private final TrackedMessageParser owner;

    SimpleTrackedMessageInfo(TrackedMessageParser owner, MessageControlId messageControlId, String messageName) {
        this.owner = owner;
        this.messageControlId = messageControlId;
        this.messageName = messageName;
    }

    public MessageControlId getMessageControlId() {
        return messageControlId;
    }

    public String getMessageName() {
        return messageName;
    }
}
