package com.welsavel.rhapsody.messagetracking.scheme.serializer;

/**
 * Interface for serialisers that can deserialise portions of a
 * scheme configuration into objects
 */
public interface SchemeConfigurationElementDeserialiser {
	/**
	 * @param xpath of the element
	 * @throws SchemeSerializationException
	 */
	void deserializeElement(String xpath) throws SchemeSerializationException;
}
