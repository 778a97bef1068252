package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * Objekte, die einen MessageCollector verwenden sollen,
 * implementieren diese Schnittstelle.
 *
 */
public interface CollectorHolder
{
    /**
     * Gebe den Collector der gewaehlten Klasse zurueck.
     *
     *
     * @param    collectorClassName  Name der Collector-Klasse.
     *
     * @return    Collector der gewuenschten Klasse.
     *
     * @exception RhapsodyException
     *      Wenn aus irgendeinem Grund kein Collector bekommen werden kann.
     */
    public MessageCollector getMessageCollector(String collectorClassName)
        throws RhapsodyException;
}
