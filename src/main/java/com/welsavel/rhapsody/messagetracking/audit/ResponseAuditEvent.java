/*
 * Adds details of a response message to the base event. getAcknowledgement reads the
 * acknowledgement type straight from that response info. accept visits the timestamp and then five
 * more parameters: message name, control id (or a placeholder when it is null), response code and
 * acknowledgement type, always in that order.
 */
package com.welsavel.rhapsody.messagetracking.audit;

import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameter;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;
import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;

public class ResponseAuditEvent extends AbstractTrackingAuditEvent
{
    /**
     * This must not be null. Both getAcknowledgement and accept call methods on it.
     */
    private final ResponseMessageInfo responseInfo;

    public ResponseAuditEvent(final long trackingId,
                              final long timestamp,
                              final ResponseMessageInfo responseInfo)
    {
    super(trackingId, timestamp);
    this.responseInfo = responseInfo;
    }


    public AcknowledgementType getAcknowledgement()
    {
        // Nothing is cached. Each call asks the response info again.
        return responseInfo.getAcknowledgementType();
    }


    public void accept(final TrackingAuditEventParameterVisitor visitor)
        throws TrackingAuditEventParameterVisitException
    {
    // Calling super first puts the timestamp ahead of the response's parameters.
    super.accept(visitor);
    visitor.visit(new TrackingAuditEventParameter(lookupText3(""), responseInfo.getMessageName()));
    // A null control id is replaced by a fixed placeholder instead of calling toString on it.
    if(responseInfo.getMessageControlId() == null)
    {
        visitor.visit(new TrackingAuditEventParameter(lookupText3(""), lookupText3("")));
    }
    else
    {
        visitor.visit(new TrackingAuditEventParameter(lookupText3(""), responseInfo.getMessageControlId().toString()));
    }
    // The response code is passed as it is, with no null check.
    visitor.visit(new TrackingAuditEventParameter(lookupText3(""), responseInfo.getResponseCode()));
    // toString is called on the acknowledgement type, so the response info must give a non-null
    // value here.
    visitor.visit(new TrackingAuditEventParameter(lookupText3(""), responseInfo.getAcknowledgementType().toString()));
    }


    /*
     * Decodes an XOR-encoded string with a five-character key.
     */
    private static String lookupText3(final String text)
    {
    // The same five-step cycle with different keys. For example, index 4 reaches the default case
    // and selects 43.
    if (text.length() == 0) return text;
    final char[] chars = text.toCharArray();
    int index = 0;
    do
    {
        final int key;
        switch(index % 5)
        {
            case 0:
            key = 77;
            break;

            case 1:
            key = 90;
            break;

            case 2:
            key = 1;
            break;

            case 3:
            key = 28;
            break;

            default:
            key = 43;
            break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
    }
    while(index < chars.length);
    return new String(chars);
    }
}
