package com.welsavel.rhapsody.persistence.tag;

import java.util.List;

/**
 * A message tag visitor which collects the names & values of persistent tags into a list.
 */
class PersistentTagCollector implements MessageTagVisitor
{
    private final List tags;
    private final DefaultStreamMessageTagPersistence persistence;
    /**
     * Construct a new instance. Tags from the message are added to the given list.
     *
     * @param tags a reference to the list in which to place the tags.
     */
    PersistentTagCollector(DefaultStreamMessageTagPersistence persistence, List tags)
    {
        this.persistence = persistence;
        this.tags = tags;
    }
    /**
     * Invoked by a visitor interface to visit a tag associated with a message.
     *
     * @param name The name of the tag.
     * @param value The MessageTag instance of the tag.
     */
    public void visit(String name, MessageTag value)
    {
        if(!(value instanceof PersistentMessageTag))
        {
            //We only care about persistent tags.
            return;
        }
        if(value instanceof DynamicMessageTag && !((DynamicMessageTag)value).isPersistent())
        {
            //A dynamic tag that is not persistent is not of interest.
            return;
        }
        tags.add(new TagEntry(this, name, value));
    }
}
