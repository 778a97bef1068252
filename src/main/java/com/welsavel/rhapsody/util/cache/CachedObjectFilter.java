package com.welsavel.rhapsody.util.cache;

/**
 * Chooses the cached objects to remove from a cache.
 */
public interface CachedObjectFilter {

    boolean accept(CachedObject obj);
}
