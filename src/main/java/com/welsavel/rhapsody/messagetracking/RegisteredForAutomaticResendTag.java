package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.DynamicMessageTag;
import com.welsavel.rhapsody.persistence.tag.PersistentMessageTag;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * When a processor sets this tag on a message the message tracking manager will automatically resend it to the
 * <b>same communication point</b> if the message tracking manager deems that it is necessary.
 * </p>
 * If another communication point is best suited to resend the message, then a <code>RerouteToCommunicationPointTag</code> should be used instead.
 */
public class RegisteredForAutomaticResendTag
    implements DynamicMessageTag, PersistentMessageTag
{
    private long trackingId;
    private boolean persistent;

    public RegisteredForAutomaticResendTag()
    {
        this.persistent = true;
    }

    public RegisteredForAutomaticResendTag(long trackingId)
    {
        this(trackingId, false);
    }

    public RegisteredForAutomaticResendTag(long trackingId, boolean persistent)
    {
        this.trackingId = trackingId;
        this.persistent = persistent;
    }

    public long getTrackingId()
    {
        return trackingId;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public boolean isCopyable()
    {
        return false;
    }

    public boolean isShareable()
    {
        return false;
    }

    public void readExternal(ObjectInput objectInput)
        throws IOException, ClassNotFoundException
    {
        trackingId = objectInput.readLong();
    }

    public void writeExternal(ObjectOutput objectOutput)
        throws IOException
    {
        objectOutput.writeLong(trackingId);
    }
}
