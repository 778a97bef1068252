package com.welsavel.rhapsody.util.cache;

/**
 * An object held in a cache, wrapping the object the user put there.
 */
public interface CachedObject {

    Object getUserObject();
}
