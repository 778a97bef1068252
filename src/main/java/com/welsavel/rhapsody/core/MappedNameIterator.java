/*
 * Yields the platform-specific file name for the owner's library, built by System.mapLibraryName,
 * on each of two calls; both calls return the same name.
 */
package com.welsavel.rhapsody.core;

import java.util.Iterator;

class MappedNameIterator implements Iterator {

    private final CollisionLibraryNameSource owner;

    private int count;

    MappedNameIterator(final CollisionLibraryNameSource _owner) {
        super();
        owner = _owner;
        count = 0;
    }

    public boolean hasNext() {
        // count reaches 2 after two calls to next, which ends the iteration.
        return count < 2;
    }

    public Object next() {
        ++count;
        return System.mapLibraryName(CollisionLibraryNameSource.getLibraryName(owner));
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
    
}
