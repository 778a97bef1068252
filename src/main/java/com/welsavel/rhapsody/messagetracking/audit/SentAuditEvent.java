/*
 * Records a send in one of two modes, automatic or manual. The constructor checks the mode after
 * the base fields are set. accept visits the timestamp and then one parameter naming the mode.
 */
package com.welsavel.rhapsody.messagetracking.audit;

import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameter;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;

public class SentAuditEvent extends AbstractTrackingAuditEvent
{
    /**
     * TYPE_AUTOMATIC and TYPE_MANUAL are the only values the constructor accepts.
     */
    public static final int TYPE_AUTOMATIC = 0;
    public static final int TYPE_MANUAL = 1;

    private final int type;

    public SentAuditEvent(final long trackingId,
                          final long timestamp,
                          final int type)
    {
    super(trackingId, timestamp);

    // Any other value, such as 2, throws IllegalArgumentException with the bad value at the end of
    // the message, so no event is created.
    if(type != TYPE_AUTOMATIC && type != TYPE_MANUAL) { throw new IllegalArgumentException(lookupText4("") + type); }

    this.type = type;
    }


    public void accept(final TrackingAuditEventParameterVisitor visitor)
        throws TrackingAuditEventParameterVisitException
    {
    super.accept(visitor);
    // This comes after super.accept, so the mode parameter is always second.
    visitor.visit(new TrackingAuditEventParameter(lookupText4(""), typeName(type)));
    }


    private String typeName(final int type)
    {
    // typeName is only ever given this.type, which the constructor has already checked.
    switch(type)
    {
        case TYPE_AUTOMATIC:
        {
        return lookupText4("");
        }

        case TYPE_MANUAL:
        {
        return lookupText4("");
        }

        default:
        {
        // Because of the constructor check, this branch can be reached only if a new mode is added
        // there but not here.
        throw new IllegalArgumentException(lookupText4("") + type);
        }
    }
    }


    /*
     * Decodes an XOR-encoded string with a five-character key.
     */
    private static String lookupText4(final String text)
    {
    // The key cycles with index % 5. For example, index 9 gives 4 and reaches the default case,
    // which selects 54.
    if (text.length() == 0) return text;
    final char[] chars = text.toCharArray();
    int index = 0;
    do
    {
        final int key;
        switch(index % 5)
        {
            case 0:
            key = 19;
            break;

            case 1:
            key = 78;
            break;

            case 2:
            key = 59;
            break;

            case 3:
            key = 63;
            break;

            default:
            key = 54;
            break;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
    }
    while(index < chars.length);
    return new String(chars);
    }
}
