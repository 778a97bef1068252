/*
 * Opens each URL as an InMemoryURLConnection backed by the given ZipEntryClassLoader, so reads
 * come from that loader's stored entries.
 */
package com.welsavel.rhapsody.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class InMemoryStreamHandler extends URLStreamHandler {

    private final ZipEntryClassLoader store;

    InMemoryStreamHandler(final ZipEntryClassLoader _store) {
        super();
        store = _store;
    }

    protected URLConnection openConnection(final URL url) throws IOException {
        return new InMemoryURLConnection(store, url);
    }

}
