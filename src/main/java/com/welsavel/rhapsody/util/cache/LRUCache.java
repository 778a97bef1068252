package com.welsavel.rhapsody.util.cache;

import java.util.Iterator;

/**
 * A cache of at most a given number of objects, dropping the least recently
 * used one when full.
 */
public class LRUCache {

    private final LruMap map;

    public LRUCache(int capacity) {
        map = new LruMap(capacity);
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    /**
     * @return the least recently used object, or null if the cache is empty
     */
    public synchronized Object getAny() {
        Iterator i = map.values().iterator();
        return i.hasNext() ? i.next() : null;
    }
}
