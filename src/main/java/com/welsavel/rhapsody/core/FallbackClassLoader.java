/*
 * Loads classes and resources from its own URLs first and asks the parent only when that fails,
 * the reverse of the usual parent-first order.
 */
package com.welsavel.rhapsody.core;

import java.net.URL;
import java.net.URLClassLoader;

final class FallbackClassLoader extends URLClassLoader {

    private final ClassLoader parent;

    public FallbackClassLoader(final ClassLoader _parent) {
        super(new URL[0], _parent);
        parent = _parent;
    }

    /**
     * Made public so callers can add URLs after construction, since the loader starts with none.
     */
    public void addURL(final URL file) {
        super.addURL(file);
    }

    /**
     * A class already loaded here is reused. Otherwise findClass searches the added URLs, and only
     * a ClassNotFoundException from it passes the request to the parent.
     */
    protected synchronized Class loadClass(final String name, final boolean resolve)
            throws ClassNotFoundException {
        Class k = findLoadedClass(name);
        if (k == null)
            try {
                k = findClass(name);
            } catch (final ClassNotFoundException cnfe) {
                k = parent.loadClass(name);
            }
        if (resolve)
            resolveClass(k);
        return (k);
    }

    /**
     * Resources use the same order: own URLs first, then the parent.
     */
    public URL getResource(final String name) {
        final URL url = findResource(name);
        if (url == null)
            return parent.getResource(name);
        return url;
    }

}
