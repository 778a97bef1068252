package com.welsavel.rhapsody.core;

import java.io.File;
import java.util.Iterator;

class LibraryNameSource implements ModuleClassLoader.CachedNativeLibraryTraits {

    private final String libraryName;

    private final ArchiveClassLoader host;

    LibraryNameSource(final ArchiveClassLoader _host, final String _libraryName) {
        super();
        host = _host;
        libraryName = _libraryName;
    }

    public Iterator nameIterator() {
        return new NameIterator(this);
    }

    public void resolveFileCollision(final File file) {
        ArchiveClassLoader.getTimer().schedule(
                new FileDeleteTask(file.getAbsoluteFile()),
                30000L,
                30000L
                );
    }

    static String getLibraryName(final LibraryNameSource source) {
        return source.libraryName;
    }

    static ArchiveClassLoader getHost(final LibraryNameSource source) {
        return source.host;
    }

}
