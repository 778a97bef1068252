package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;

/**
 * Simple implementation of TrackedMesageInfo, used to generate a blank
 * TrackedMesageInfo object to allow NullPointers to be avoided. ie if a message
 * does not have required fields so does not have a TrackedMessageInfo, then
 * this is returned instead of a 'null'
 */
class EmptyTrackedMessageInfo implements TrackedMessageInfo {

    private final DefaultScheme scheme;

    EmptyTrackedMessageInfo(DefaultScheme defaultScheme) {
        this.scheme = defaultScheme;

    }

    public MessageControlId getMessageControlId() {
        return null;
    }

    public String getMessageName() {
        return "";
    }

}
