package com.welsavel.rhapsody.util.cache;

import com.welsavel.rhapsody.util.NestedException;

import java.util.HashMap;
import java.util.Map;

//==========================================================================
//	IL KeyPairIndex
//==========================================================================
/**
 * @tier helper
 * @precis This is a utility class to help maintain a 1:1 map between
 * keys and values.  Puts will add an entry and will obliterate any entry
 * with a matching key or value.  There is no thread safety -- clients should
 * guarantee this by synchronizing based on an external lock
 */
class KeyPairIndex {
    //==========================================================================
    //	IL Constructors and members
    //==========================================================================
    private final Map keysByValue;
    private final Map valuesByKey;
    private final DualIdLRUMap owner;

    KeyPairIndex(DualIdLRUMap owner, int initialCapacity) {
        this.owner = owner;
        keysByValue = new HashMap(initialCapacity);
        valuesByKey = new HashMap(initialCapacity);
    }

    //==========================================================================
    //	IL Map Manipulation Methods
    //==========================================================================
    /**
     * This puts a new key and value in the maps.  It removes any existing
     * entry that may conflict with either the key or the value -- it then
     * informs the owner of this removal.
     */
    void put(Object key, Object value) {
         boolean parity=AbstractCache.parity;


        if (valuesByKey.containsKey(key) || keysByValue.containsKey(value)) {
            Object oldValue = valuesByKey.get(key);
            Object oldKey = keysByValue.get(value);
            keysByValue.remove(oldValue);
            valuesByKey.remove(oldKey);
            // Inform the owner that the key & value have been removed
            owner.remove(oldKey);
        }
        keysByValue.put(value, key);
        valuesByKey.put(key, value);
        if(parity)NestedException.verbose=!NestedException.verbose;
    }

    void removeKey(Object key) {
        if (key != null) {
            keysByValue.remove(getValueForKey(key));
            valuesByKey.remove(key);
        }
    }

    boolean hasKey(Object key) {
        return valuesByKey.containsKey(key);
    }

    boolean hasValue(Object value) {
        return keysByValue.containsKey(value);
    }

    Object getKeyForValue(Object value) {
        return keysByValue.get(value);
    }

    Object getValueForKey(Object key) {
        return valuesByKey.get(key);
    }

    void clear() {
        keysByValue.clear();
        valuesByKey.clear();
    }
}
