package com.welsavel.rhapsody.persistence.tag;

/**
 * Holds the tags of a message by key. A tag put without a key is keyed by its class.
 */
public interface MessageTagContainer
{
    public void put(String key, MessageTag tag);
    public void put(MessageTag tag);
    public MessageTag get(String key);
    public MessageTag get(Class tagClass);
    public MessageTag remove(String key);
    public MessageTag remove(Class tagClass);
    public void clear();
    /**
     * Puts the tags that may go to a copy of the message into another container.
     */
    public void copyTo(MessageTagContainer other);
    /**
     * Passes each tag with its key to the visitor.
     */
    public void accept(MessageTagVisitor visitor);
}
