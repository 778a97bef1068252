package com.welsavel.rhapsody.core;

import java.io.File;
import java.util.Iterator;

public interface ModuleClassLoader$CachedNativeLibraryTraits
{
    /**
     * Specifies the behavior that an implementation should take when two {@link java.net.URL} objects generate the
     * same file name for their local cache entry.
     *
     * @param file The colliding file.
     */
    public void resolveFileCollision(File file);

    /**
     * An iterator which iterates over the names of resources (native libraries/objects) to load.
     *
     * @return The names of the libraries to load from within the module.
     */
    public Iterator nameIterator();
}
