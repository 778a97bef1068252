/*
 * Collects character chunks from a SAX parser and returns them joined, with leading and trailing
 * whitespace removed by trim.
 */
package com.welsavel.rhapsody.core;

final class TextAccumulator {

    private StringBuffer buffer;

    TextAccumulator() {
        buffer = new StringBuffer();
    }

    void append(
            final char[] data,
            final int off,
            final int len) {
        buffer.append(data, off, len);
    }

    /**
     * Each call rebuilds the string, and the buffer is never cleared, so repeated calls see all
     * text so far.
     */
    String getText() {
        return buffer.toString().trim();
    }

}
