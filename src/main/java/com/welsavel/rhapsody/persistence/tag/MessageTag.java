package com.welsavel.rhapsody.persistence.tag;

/**
 * A marker placed on a message by a processor, found again by its key or by its class.
 */
public interface MessageTag
{
}
