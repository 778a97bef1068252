/*
 * Adds details of the tracked message to the base event. accept visits, in order, the timestamp,
 * the message name and the message control id. When there is no control id, a fixed placeholder
 * text is visited in its place, so exactly three parameters are visited every time.
 */
package com.welsavel.rhapsody.messagetracking.audit;

import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameter;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;

public class RegisteredAuditEvent extends AbstractTrackingAuditEvent
{
    /**
     * This field is package-private and is set once. The constructor does not check it for null,
     * but accept calls methods on it, so it must not be null.
     */
    final TrackedMessageInfo messageInfo;

    public RegisteredAuditEvent(final long trackingId,
                                final long timestamp,
                                final TrackedMessageInfo messageInfo)
    {
    super(trackingId, timestamp);

    this.messageInfo = messageInfo;
    }


    public void accept(final TrackingAuditEventParameterVisitor visitor)
        throws TrackingAuditEventParameterVisitException
    {
    // Calling super first puts the timestamp parameter at the front of the sequence.
    super.accept(visitor);
    visitor.visit(new TrackingAuditEventParameter(lookupText2(""), messageInfo.getMessageName()));
    // The null check keeps toString from being called on a missing control id. Both branches visit
    // one parameter, so the number of parameters stays the same.
    if(messageInfo.getMessageControlId() == null)
    {
        visitor.visit(new TrackingAuditEventParameter(lookupText2(""), lookupText2("")));
    }
    else
    {
        visitor.visit(new TrackingAuditEventParameter(lookupText2(""), messageInfo.getMessageControlId().toString()));
    }
    }


    /*
     * Decodes an XOR-encoded string with a five-character key.
     */
    private static String lookupText2(final String text)
    {
    // The key cycles every five characters. For example, index 3 selects 13.
    if (text.length() == 0) return text;
    final char[] chars = text.toCharArray();
    int index = 0;
    do
    {
        final int key;
        switch(index % 5)
        {
            case 0:
            key = 47;
            break;

            case 1:
            key = 98;
            break;

            case 2:
            key = 85;
            break;

            case 3:
            key = 13;
            break;

            default:
            key = 32;
            break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
    }
    while(index < chars.length);
    return new String(chars);
    }
}
