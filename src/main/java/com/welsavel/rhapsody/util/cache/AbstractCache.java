package com.welsavel.rhapsody.util.cache;

/**
 * Base of the caches: holds the lock that guards removals made on behalf of
 * the cleaner thread.
 */
public abstract class AbstractCache {

    // flow flag read by the cleaner and the caches' loops
    public static boolean parity;

    protected final Object CACHE_LOCK = new Object();

    protected AbstractCache(int maxSize) {
    }
}
