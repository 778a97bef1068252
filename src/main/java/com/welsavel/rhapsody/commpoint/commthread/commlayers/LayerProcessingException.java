/*
 * Raised when a layer fails while processing a send or receive request, as distinct from
 * connection or message failures.
 */
package com.welsavel.rhapsody.commpoint.commthread.commlayers;

public class LayerProcessingException extends CommunicationLayerException
{

    public LayerProcessingException(String layerName, String message)
    {
        super(layerName, message);
    }
    
    public LayerProcessingException(String layerName, String message, Throwable cause)
    {
        super(layerName, message, cause);
    }

}
