package com.welsavel.rhapsody.property;

/**
 * Provide information on the properties that are required or optional on a message when being subscribed to.
 */
public interface PropertySubscriber
{
    public String[] getRequiredMessageProperties();
    public String[] getOptionalMessageProperties();
}
