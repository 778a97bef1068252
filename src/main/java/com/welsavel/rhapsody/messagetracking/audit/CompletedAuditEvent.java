/*
 * Records how a tracked message ended, as either a success code or a failure code. The constructor
 * accepts only these two codes. accept passes the visitor one parameter naming the code, through
 * typeName. Unlike the other events, it keeps no timestamp.
 */
package com.welsavel.rhapsody.messagetracking.audit;

import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameter;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;

public class CompletedAuditEvent implements TrackingAuditEvent
{
    /**
     * These two constants are the only codes the constructor accepts, and typeName switches on
     * them.
     */
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILURE = -1;

    private final long trackingId;
    private final int type;

    public CompletedAuditEvent(final long trackingId,
                               final int type)
    {
    // Any other value, such as 1, throws IllegalArgumentException before a field is set. The bad
    // code is joined to the end of the message with string concatenation.
    if(type != TYPE_SUCCESS && type != TYPE_FAILURE) { throw new IllegalArgumentException(lookupText("") + type); }

    this.trackingId = trackingId;
    this.type = type;
    }


    public long getTrackingId()
    {
        return trackingId;
    }


    public int getType()
    {
        return type;
    }


    public void accept(final TrackingAuditEventParameterVisitor visitor)
        throws TrackingAuditEventParameterVisitException
    {
        // Only the code's name is passed to the visitor. The tracking id is not visited.
        visitor.visit(new TrackingAuditEventParameter(lookupText(""), typeName(type)));
    }


    private String typeName(final int type)
    {
    // typeName is called only with this.type, which the constructor has already checked. So in
    // practice only the two case labels are reached.
    switch(type)
    {
        case TYPE_SUCCESS:
        {
        return lookupText("");
        }

        case TYPE_FAILURE:
        {
        return lookupText("");
        }

        default:
        {
        // This mirrors the constructor's check. A code let in there but not mapped here would fail
        // on every accept call.
        throw new IllegalArgumentException(lookupText("") + type);
        }
    }
    }


    /*
     * Decodes an XOR-encoded string with a five-character key.
     */
    private static String lookupText(final String text)
    {
    // This uses the same five-step cycling XOR as the base class but its own keys. For example,
    // index 5 gives 5 % 5 = 0, which selects 72.
    if (text.length() == 0) return text;
    final char[] chars = text.toCharArray();
    int index = 0;
    do
    {
        final int key;
        switch(index % 5)
        {
            case 0:
            key = 72;
            break;

            case 1:
            key = 20;
            break;

            case 2:
            key = 26;
            break;

            case 3:
            key = 75;
            break;

            default:
            key = 12;
            break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
    }
    while(index < chars.length);
    return new String(chars);
    }
}
