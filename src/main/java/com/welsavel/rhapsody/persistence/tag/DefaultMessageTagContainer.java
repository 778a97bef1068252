/*
 * Keeps a message's tags in one map in the order their keys were first put, with every map access
 * made under the container's own lock. The overloads taking a bare tag or a class key a tag by its
 * runtime class name and delegate to the locked string-keyed methods.
 */
package com.welsavel.rhapsody.persistence.tag;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message tag container backed by a map from key to tag.
 */
public class DefaultMessageTagContainer implements MessageTagContainer
{
    /**
     * Insertion order means copyTo and accept see tags in first-put order; putting an existing key
     * again replaces the tag but keeps its place.
     */
    private final Map tags = new LinkedHashMap();

    public synchronized void put(String key, MessageTag tag)
    {
        tags.put(key, tag);
    }

    public void put(MessageTag tag)
    {
        // The key is the runtime class name, so a tag of a subclass is found only by get or remove
        // with that subclass, not with its supertype.
        put(tag.getClass().getName(), tag);
    }

    public synchronized MessageTag get(String key)
    {
        return (MessageTag)tags.get(key);
    }

    public MessageTag get(Class tagClass)
    {
        return get(tagClass.getName());
    }

    public synchronized MessageTag remove(String key)
    {
        return (MessageTag)tags.remove(key);
    }

    public MessageTag remove(Class tagClass)
    {
        return remove(tagClass.getName());
    }

    public synchronized void clear()
    {
        tags.clear();
    }

    public synchronized void copyTo(MessageTagContainer other)
    {
        for (Iterator i = tags.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            MessageTag tag = (MessageTag)entry.getValue();
            // Tags that are not DynamicMessageTag are always copied; the same objects are put,
            // replacing any tag the other container holds under that key.
            if (tag instanceof DynamicMessageTag && !((DynamicMessageTag)tag).isCopyable())
            {
                continue;
            }
            other.put((String)entry.getKey(), tag);
        }
    }

    public synchronized void accept(MessageTagVisitor visitor)
    {
        for (Iterator i = tags.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            // The lock is held and the map is being iterated, so a visitor must not put into or
            // remove from this container.
            visitor.visit((String)entry.getKey(), (MessageTag)entry.getValue());
        }
    }
}
