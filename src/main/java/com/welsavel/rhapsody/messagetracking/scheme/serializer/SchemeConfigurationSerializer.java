package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface SchemeConfigurationSerializer {

    //
    // Public methods
    //

    /**
     * Serialize the scheme configuration
     *
     * @param configuration to be serialized
     *
     * @param stream into which to write XML data of the configuration
     *
     * @throws SchemeSerializationException
     */
    void serialize(
        SchemeConfiguration configuration,
        OutputStream stream)
        throws SchemeSerializationException;

    /**
     * Serialize each of supplied configurations into a list of
     * scheme entries
     *
     * @param configurations of type SchemeConfiguration to be serialized
     *
     * @param stream into which to write XML data of the configuration
     *
     * @throws SchemeSerializationException
     */
    void serializeAll(
        List configurations,
        OutputStream stream)
        throws SchemeSerializationException;

    /**
     * Retrieve the scheme configuration from the input stream
     *
     * @param stream containing the available XML data
     *
     * @throws SchemeSerializationException
     */
    SchemeConfiguration deserialize(
        InputStream stream)
    throws SchemeSerializationException;

    /**
     * Retrieve list of scheme configurations from xml containing a list of scheme entries
     *
     * @param stream containing the available XML data
     *
     * @throws SchemeSerializationException
     */
    List deserializeAll(
        InputStream stream)
    throws SchemeSerializationException;

}
