package com.welsavel.rhapsody.persistence.tag;

/**
 * Visits the tags of a message, one call for each tag.
 */
public interface MessageTagVisitor
{
    public void visit(String name, MessageTag value);
}
