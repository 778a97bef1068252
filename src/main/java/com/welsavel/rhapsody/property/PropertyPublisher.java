package com.welsavel.rhapsody.property;

/**
 * Provide information on the properties that will be set on a message when it is published.
 */
public interface PropertyPublisher
{
    public String[] getPublishedMessageProperties();
}
