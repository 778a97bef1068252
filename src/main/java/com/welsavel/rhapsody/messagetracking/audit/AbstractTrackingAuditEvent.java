/*
 * Base for tracking events that carry a tracking id and a timestamp. Its accept passes the visitor
 * one parameter holding the timestamp. Subclasses that add data override accept and call this
 * version first, so the timestamp parameter comes before their own parameters. Subclasses that add
 * nothing inherit accept as it is.
 */
package com.welsavel.rhapsody.messagetracking.audit;

import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameter;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;

public abstract class AbstractTrackingAuditEvent implements TrackingAuditEvent
{
    private final long trackingId;
    /**
     * Kept as a raw long and exposed only through accept, which turns it into text.
     */
    private final long timestamp;

    public AbstractTrackingAuditEvent(final long trackingId, final long timestamp)
    {
        this.trackingId = trackingId;
        this.timestamp = timestamp;
    }


    public long getTrackingId()
    {
        return trackingId;
    }


    public void accept(final TrackingAuditEventParameterVisitor visitor)
        throws TrackingAuditEventParameterVisitException
    {
        // String.valueOf writes the long in decimal, so a timestamp of 1000 becomes "1000". Each
        // call makes exactly one visit.
        visitor.visit(new TrackingAuditEventParameter(lookupText(""), String.valueOf(timestamp)));
    }


    /*
     * Decodes an XOR-encoded string with a five-character key.
     */
    private static String lookupText(final String text)
    {
    // An empty input is returned before the do-while runs, because that loop body always runs once
    // and would read chars[0].
    if (text.length() == 0) return text;
    final char[] chars = text.toCharArray();
    int index = 0;
    do
    {
        final int key;
        // The key repeats every five characters and is chosen by position. For example, index 7
        // gives 7 % 5 = 2, which selects 61. XOR reverses itself, so applying it twice gives back
        // the input.
        switch(index % 5)
        {
            case 0:
            key = 73;
            break;

            case 1:
            key = 90;
            break;

            case 2:
            key = 61;
            break;

            case 3:
            key = 116;
            break;

            default:
            key = 100;
            break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
    }
    while(index < chars.length);
    return new String(chars);
    }
}
