/*
 * Wraps another DualIdLRUCache and forwards each call to it while holding the wrapper's monitor,
 * so calls through the wrapper run one at a time.
 */
package com.welsavel.rhapsody.util.cache;

/**
 * Makes a DualIdLRUCache safe for several threads by serialising its calls.
 */
public class SynchronizedDualIdLRUCache extends DualIdLRUCache {

    private final DualIdLRUCache cache;

    public SynchronizedDualIdLRUCache(DualIdLRUCache cache) {
        // The superclass gets a capacity of one; the objects are stored in the wrapped cache,
        // which each of the four public methods reaches.
        super(1);
        this.cache = cache;
    }

    protected Object getAlternateKey(Object value) {
        return cache.getAlternateKey(value);
    }

    public synchronized void put(Object key, Object value) {
        cache.put(key, value);
    }

    public synchronized Object get(Object key) {
        return cache.get(key);
    }

    public synchronized Object getByAlternateKey(Object alternateKey) {
        return cache.getByAlternateKey(alternateKey);
    }

    public synchronized Object remove(Object key) {
        return cache.remove(key);
    }
}
