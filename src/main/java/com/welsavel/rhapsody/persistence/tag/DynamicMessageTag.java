package com.welsavel.rhapsody.persistence.tag;

/**
 * A message tag which decides at run time whether it is persisted with its message
 * and whether it goes to copies of its message.
 */
public interface DynamicMessageTag extends MessageTag
{
    public boolean isPersistent();
    public boolean isCopyable();
}
