/*
 * Serves byte arrays held in a ZipEntryClassLoader's entries map, keyed by the file part of the
 * URL. getInputStream and getContentLength both look up that key in the map. Nothing is opened, so
 * connect does no work. getContentType sniffs the bytes and falls back to a fixed type from
 * decrypt when sniffing finds none.
 */
package com.welsavel.rhapsody.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class InMemoryURLConnection extends URLConnection {

    /**
     * The same URL the superclass holds; its file part is the map key.
     */
    URL resourceUrl;

    private final ZipEntryClassLoader store;

    InMemoryURLConnection(
            final ZipEntryClassLoader loader,
            final URL url) throws MalformedURLException {
        super(url);
        store = loader;
        resourceUrl = url;
    }

    public void connect() throws IOException {
    }

    /**
     * A missing entry yields null instead of an exception. Each call returns a new stream over the
     * same array, so reading one stream does not affect later calls.
     */
    public InputStream getInputStream() throws IOException {
        final String fileName = resourceUrl.getFile();
        if (ZipEntryClassLoader.getEntries(store).get(fileName) == null)
            return null;
        return new ByteArrayInputStream((byte[]) ZipEntryClassLoader.getEntries(store).get(fileName));
    }

    public String getContentType() {
        try {
            // guessContentTypeFromStream needs a stream that supports mark, which
            // ByteArrayInputStream does; an IOException gives null here.
            final String ct = URLConnection.guessContentTypeFromStream(getInputStream());
            if (ct != null)
                return ct;
            else
                return decrypt("");
        } catch (final IOException ioe) {
            return null;
        }
    }

    /**
     * A missing entry reports 0, and a stored array of 512 bytes reports 512.
     */
    public int getContentLength() {
        final String fileName = resourceUrl.getFile();
        if (ZipEntryClassLoader.getEntries(store).get(fileName) == null)
            return 0;
        return ((byte[]) ZipEntryClassLoader.getEntries(store).get(fileName)).length;
    }

    private static String decrypt(String s) {
        if (s.length() == 0) return s;
        char[] decryptChar = s.toCharArray();
        int index = 0;
        // each character is XORed with a key that repeats every five positions
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 102;
                    break;
            }
            decryptChar[index] = (char) (decryptChar[index] ^ key);
            index++;
        } while (index < decryptChar.length);
        return new String(decryptChar);
    }

}
