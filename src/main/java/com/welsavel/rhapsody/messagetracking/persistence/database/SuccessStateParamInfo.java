/*
 * Read-side view of success-state data: the sent-state fields plus the response message ID and the
 * response details.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;

public interface SuccessStateParamInfo
extends SentStateParamInfo {
    public long getResponseMessageId();

    public ResponseMessageInfo getResponseMessageInfo();
}
