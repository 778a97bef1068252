/*
 * Read-side view of resend-delayed data: the sent-state fields plus the delay start time.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

public interface ResendDelayedStateParamInfo
extends SentStateParamInfo {
    public long getDelayStarted();
}
