package com.welsavel.rhapsody.util.cache;

/**
 * An LRU cache whose objects are found by their key or by an alternate key
 * that subclasses work out from the object.
 */
public abstract class DualIdLRUCache {

    private final DualIdLRUMap map;

    public DualIdLRUCache(int capacity) {
        map = new DualIdLRUMap(capacity);
    }

    /**
     * @return the alternate key the given cached object is found under
     */
    protected abstract Object getAlternateKey(Object value);

    public void put(Object key, Object value) {
        map.put(key, getAlternateKey(value), value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object getByAlternateKey(Object alternateKey) {
        return map.getByAlternateKey(alternateKey);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }
}
