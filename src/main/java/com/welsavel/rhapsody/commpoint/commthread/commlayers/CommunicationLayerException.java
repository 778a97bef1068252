/*
 * Base exception for communication layer failures, carrying the name of the failing layer
 * alongside the message and optional cause.
 */
package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class CommunicationLayerException extends RhapsodyException
{
    private final String layerName;
    
    public CommunicationLayerException(String layerName, String message)
    {
        super(message);
        this.layerName = layerName;
    }
    
    public CommunicationLayerException(String layerName, String message, Throwable cause)
    {
        super(message, cause);
	this.layerName = layerName;
    }
    
    /**
     * Static and mutable, shared by all callers; DefaultCommunicationLayerFactory reads it, and it
     * starts at 0.
     */
    public static int suppressionFlag;
    
    public String getLayerName()
    {
	return layerName;
    }
}
