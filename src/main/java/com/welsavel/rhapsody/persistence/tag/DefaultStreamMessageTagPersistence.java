/*
 * Serialises a container's tags to a data stream and rebuilds them from it. write gathers tags
 * through a visitor into a list, then writes a count and one record per tag; read reverses this,
 * creating each tag by class name and handing it to a visitor in the written order. An instance
 * holds only one of the two streams, so build it for input to read and for output to write.
 */
package com.welsavel.rhapsody.persistence.tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the persistent tags of a message to a data stream and reads them back.
 * Each tag is written as its name, its class name and its externalized form.
 */
public class DefaultStreamMessageTagPersistence
{
    private final DataInputStream in;
    private final DataOutputStream out;

    public DefaultStreamMessageTagPersistence(DataInputStream in)
    {
        this.in = in;
        this.out = null;
    }

    public DefaultStreamMessageTagPersistence(DataOutputStream out)
    {
        this.in = null;
        this.out = out;
    }

    /**
     * Writes the persistent tags of the container.
     */
    public void write(MessageTagContainer container) throws IOException
    {
        List tags = new ArrayList();
        container.accept(new PersistentTagCollector(this, tags));
        out.writeInt(tags.size());
        for (Iterator i = tags.iterator(); i.hasNext();)
        {
            NamedTag tag = (NamedTag)i.next();
            // Each tag is externalized into its own buffer first, so its length can be written
            // ahead of it; the reader takes exactly that many bytes and gives the tag a fresh
            // ObjectInputStream.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(bytes);
            ((PersistentMessageTag)tag.getValue()).writeExternal(objectOutput);
            // Closing flushes the object stream's buffered data into bytes before its size is
            // taken.
            objectOutput.close();
            // writeUTF throws a UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF(tag.getName());
            out.writeUTF(tag.getValue().getClass().getName());
            out.writeInt(bytes.size());
            bytes.writeTo(out);
        }
    }

    /**
     * Reads the tags written by {@link #write} and passes each to the visitor.
     */
    public void read(MessageTagVisitor visitor) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String name = in.readUTF();
            String className = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            PersistentMessageTag tag;
            try
            {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null)
                {
                    loader = DefaultStreamMessageTagPersistence.class.getClassLoader();
                }
                // The class needs a no-argument constructor reachable from here; the context class
                // loader is preferred so tag classes from other loaders can be found.
                tag = (PersistentMessageTag)Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                ObjectInputStream objectInput = new ObjectInputStream(new ByteArrayInputStream(data));
                tag.readExternal(objectInput);
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // Anything but an IOException, such as an unknown class or one that is not a
                // PersistentMessageTag, becomes an IOException whose message is the class name.
                throw new IOException(className, e);
            }
            visitor.visit(name, tag);
        }
    }
}
