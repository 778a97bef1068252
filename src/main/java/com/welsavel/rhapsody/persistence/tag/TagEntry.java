/*
 * Immutable pair of a tag name and its MessageTag, built by PersistentTagCollector for each
 * persistent tag it visits and read back through NamedTag.
 */
package com.welsavel.rhapsody.persistence.tag;

/**
 * A tag name paired with its value.
 */
class TagEntry implements NamedTag
{
    private final String name;
    private final MessageTag value;
    private final PersistentTagCollector collector;
    TagEntry(PersistentTagCollector collector, String name, MessageTag tag)
    {
        this.collector = collector;
        this.name = name;
        this.value = tag;
    }
    public String getName()
    {
        return name;
    }
    public MessageTag getValue()
    {
        return value;
    }
}
