/*
 * Read-side view of sent-state data: the two resend counters and the connection ID.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

public interface SentStateParamInfo
extends TrackingStateParamInfo {
    public int getTimeoutResendCount();

    public int getResponseCodeResendCount();

    public String getConnectionId();
}
