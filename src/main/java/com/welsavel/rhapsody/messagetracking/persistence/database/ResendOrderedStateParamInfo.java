/*
 * Read-side view of resend-ordered data: the sent-state fields plus the reason code.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

public interface ResendOrderedStateParamInfo
extends SentStateParamInfo {
    public int getReason();
}
