/*
 * Pairs a message with its timeout time in two public, mutable fields.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.persistence.Message;

class TimedMessage {
    public Message msg;
    public long timeoutTime;
    
    public TimedMessage(Message msg, long timeoutTime) {
        this.msg = msg;
        this.timeoutTime = timeoutTime;
    }
}
