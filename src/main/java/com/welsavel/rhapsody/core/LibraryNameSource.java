/*
 * Supplies names for a native library through a NameIterator, which appends a counter from the
 * host ModuleClassLoader to the base name. Unlike CollisionLibraryNameSource, resolveFileCollision
 * leaves the file where it is. It only schedules the file for deletion on the shared timer, first
 * after 30 seconds and then every 30 seconds.
 */
package com.welsavel.rhapsody.core;

import java.io.File;
import java.util.Iterator;

class LibraryNameSource implements ModuleClassLoader.CachedNativeLibraryTraits {

    private final String libraryName;

    private final ModuleClassLoader host;

    LibraryNameSource(final ModuleClassLoader _host, final String _libraryName) {
        super();
        host = _host;
        libraryName = _libraryName;
    }

    public Iterator nameIterator() {
        return new NameIterator(this);
    }

    public void resolveFileCollision(final File file) {
        ModuleClassLoader.getTimer().schedule(
                new FileDeleteTask(file.getAbsoluteFile()),
                30000L,
                30000L
                );
    }

    static String getLibraryName(final LibraryNameSource source) {
        return source.libraryName;
    }

    static ModuleClassLoader getHost(final LibraryNameSource source) {
        return source.host;
    }

}
