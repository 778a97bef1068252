/*
 * Checks that DefaultStreamMessageTagPersistence writes a tag container to a data stream and reads
 * it back through a visitor. Persistent tags must keep their names and values, and other tags are
 * dropped. Writing and reading have to use exactly the same bytes, because more header data
 * follows the tags in the stream.
 */
package com.welsavel.rhapsody.persistence.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welsavel.rhapsody.commpoint.NotRoutableMessageTag;
import com.welsavel.rhapsody.messagetracking.RegisteredForAutomaticResendTag;
import com.welsavel.rhapsody.messagetracking.SynchronousResendMessageTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MessageTagPersistenceTest
{
    @Test
    public void persistentTagsSurviveAStreamRoundTrip() throws Exception
    {
        MessageTagContainer tags = new DefaultMessageTagContainer();
        // This tag has tracking id 77 and is made with true. The second test shows that the same
        // tag made with false is not written at all.
        tags.put(new RegisteredForAutomaticResendTag(77L, true));
        tags.put("resend", new SynchronousResendMessageTag("node-3"));
        // This tag must not be written, so it is absent after reading.
        tags.put(new NotRoutableMessageTag());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new DefaultStreamMessageTagPersistence(out).write(tags);
        // Reading this int back last proves the reader stopped exactly at the end of the tag data.
        out.writeInt(12345);   // what follows the tags in a message header

        final MessageTagContainer restored = new DefaultMessageTagContainer();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The reader reports each tag by name to the visitor, which puts it into restored under
        // that same name.
        new DefaultStreamMessageTagPersistence(in).read(new MessageTagVisitor() {
            public void visit(String name, MessageTag value)
            {
                restored.put(name, value);
            }
        });

        assertEquals(77L, ((RegisteredForAutomaticResendTag)restored.get(RegisteredForAutomaticResendTag.class)).getTrackingId());
        assertEquals("node-3", ((SynchronousResendMessageTag)restored.get("resend")).getConnectionNode());
        assertNull(restored.get(NotRoutableMessageTag.class));
        assertEquals(12345, in.readInt());
    }

    @Test
    public void nonPersistentDynamicTagIsLeftOut() throws Exception
    {
        MessageTagContainer tags = new DefaultMessageTagContainer();
        tags.put(new RegisteredForAutomaticResendTag(5L, false));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DefaultStreamMessageTagPersistence(new DataOutputStream(bytes)).write(tags);
        // DataOutputStream writes an int as 4 bytes, so nothing beyond the tag count was written
        // for the tag made with false.
        assertEquals(4, bytes.size());   // only the count
    }
}
