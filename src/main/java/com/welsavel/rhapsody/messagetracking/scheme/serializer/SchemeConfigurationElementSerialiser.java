package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import org.w3c.dom.Element;

/**
 * Interface for serializers that can serialize portions of a
 * scheme configuration into XML
 */
public interface SchemeConfigurationElementSerialiser {

    /**
     * Serialise the specific portion of the scheme configuration
     * given by the object passed to the serialiser
     * @param object to serialise
     * @param element to serialise the object into
     * @throws SchemeSerializationException
     */
    public void serialiseElement(Object object, Element element) throws SchemeSerializationException;

}
