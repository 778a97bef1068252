package com.welsavel.rhapsody.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link Map} of limited size (number of distinct entries) implemented on
 * top of {@link LinkedHashMap}
 */
class LruMap extends LinkedHashMap {
    private final int maxSize;

    public LruMap(int maxSize) {
        super(maxSize, 0.75F, true);
        this.maxSize = maxSize;
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        return maxSize != Integer.MAX_VALUE && size() > maxSize;
    }
}
