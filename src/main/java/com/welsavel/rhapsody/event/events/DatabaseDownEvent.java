/*
 * Event reporting that the database is unreachable, with the Date of the first failure and a
 * reason text in final fields.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;
import java.util.Date;

/**
 * The database could not be reached.
 */
public class DatabaseDownEvent extends SMEEvent {

    private final Date firstFailure;
    private final String reason;

    public DatabaseDownEvent(Object source, Date firstFailure, String reason) {
        super(source);
        // The Date object is kept as passed, not copied, and Date is mutable, so a change to it
        // elsewhere changes what getFirstFailure returns.
        this.firstFailure = firstFailure;
        this.reason = reason;
    }

    public String getName() {
        return "DatabaseDown";
    }

    public Date getFirstFailure() {
        return firstFailure;
    }

    public String getReason() {
        return reason;
    }
}
