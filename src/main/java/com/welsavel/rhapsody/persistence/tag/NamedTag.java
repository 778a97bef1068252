package com.welsavel.rhapsody.persistence.tag;

/**
 * A message tag together with its name.
 */
interface NamedTag
{
    public String getName();
    public MessageTag getValue();
}
