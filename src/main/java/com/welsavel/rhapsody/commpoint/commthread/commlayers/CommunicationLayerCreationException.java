/*
 * Signals that a communication layer stack could not be built; it adds no state and passes the
 * layer name, message and optional cause up to CommunicationLayerException.
 */
package com.welsavel.rhapsody.commpoint.commthread.commlayers;

public class CommunicationLayerCreationException extends CommunicationLayerException
{
    public CommunicationLayerCreationException(final String layerName, final String message)
    {
        super (layerName, message);
    }
    
    public CommunicationLayerCreationException(final String layerName, final String message, final Throwable cause)
    {
        super(layerName, message, cause);
    }
}
