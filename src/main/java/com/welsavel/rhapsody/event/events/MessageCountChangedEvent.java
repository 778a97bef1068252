/*
 * Event reporting a new message count: a line string, the count and a count type, the two numbers
 * kept as primitive longs.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A message count changed.
 */
public class MessageCountChangedEvent extends SMEEvent {

    private final String line;
    private final long count;
    private final long countType;

    /**
     * count and countType are both long, so a call with the two swapped compiles and is stored as
     * given.
     */
    public MessageCountChangedEvent(Object source, String line, long count, long countType) {
        super(source);
        this.line = line;
        this.count = count;
        this.countType = countType;
    }

    public String getName() {
        return "MessageCountChanged";
    }

    public String getLine() {
        return line;
    }

    public long getCount() {
        return count;
    }

    public long getCountType() {
        return countType;
    }
}
