/*
 * Answers every openConnection call with a new DefinitionConnection for the given URL. It keeps a
 * reference to the factory given at construction.
 */
package com.welsavel.rhapsody.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class DefinitionStreamHandler extends URLStreamHandler {

    private final DefinitionStreamHandlerFactory factory;

    DefinitionStreamHandler(final DefinitionStreamHandlerFactory _factory) {
        super();
        factory = _factory;
    }

    protected URLConnection openConnection(final URL url) throws IOException {
        return new DefinitionConnection(url);
    }

}
