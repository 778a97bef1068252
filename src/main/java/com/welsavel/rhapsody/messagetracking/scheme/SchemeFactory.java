package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingScheme;
import com.welsavel.rhapsody.util.Configuration;

/**
 * Interface for instantiating or configuring TrackingSchemes given their
 * configuration.
 */
public interface SchemeFactory {

    /**
     * Create a new tracking scheme based on the given configuration.
     * 
     * @param config
     *            the configuration for this tracking scheme.
     * @return the tracking scheme created.
     * @throws SchemeCreationException
     *             if the scheme failed to be created.
     */
    public TrackingScheme createScheme(Configuration config) throws SchemeCreationException;

}
