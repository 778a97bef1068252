/*
 * Access-ordered LinkedHashMap that evicts its least recently used entry once size exceeds
 * maxSize, unless maxSize is Integer.MAX_VALUE.
 */
package com.welsavel.rhapsody.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedLruMap extends LinkedHashMap {
    private final int maxSize;

    public BoundedLruMap(int maxSize) {
        super(maxSize, 0.75F, true);
        this.maxSize = maxSize;
    }
    protected boolean removeEldestEntry(Map.Entry eldest) {
       return maxSize !=Integer.MAX_VALUE && size() > maxSize;
   }
}
