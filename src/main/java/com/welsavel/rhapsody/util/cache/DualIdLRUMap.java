package com.welsavel.rhapsody.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU map whose values can also be found by an alternate key; the pairs
 * of key and alternate key are kept in a KeyPairIndex.
 */
class DualIdLRUMap extends LinkedHashMap {

    private final int maxSize;
    private final KeyPairIndex index;

    DualIdLRUMap(int maxSize) {
        super(16, 0.75F, true);
        this.maxSize = maxSize;
        index = new KeyPairIndex(this, 16);
    }

    /**
     * Puts a value under its key and alternate key; a pair already using
     * either key is removed first.
     */
    void put(Object key, Object alternateKey, Object value) {
        index.put(key, alternateKey);
        super.put(key, value);
    }

    Object getByAlternateKey(Object alternateKey) {
        Object key = index.getKeyForValue(alternateKey);
        return key == null ? null : get(key);
    }

    public Object remove(Object key) {
        index.removeKey(key);
        return super.remove(key);
    }

    public void clear() {
        index.clear();
        super.clear();
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        if (maxSize == Integer.MAX_VALUE || size() <= maxSize)
            return false;
        index.removeKey(eldest.getKey());
        return true;
    }
}
