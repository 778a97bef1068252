package com.welsavel.rhapsody.util.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

//==========================================================================
//	IL TimedLRUCache
//==========================================================================
/**
 * @tier utility
 * @precis This is an LRU implementation of a TimedCache
 */
public class TimedLRUCache extends TimedCache {
    //======================================================================
    //	IL Constructors
    //======================================================================
    private final LinkedHashMap lruMap;

    /**
	 * Creates an LRU cache with default capacity and timeout
	 */
    public TimedLRUCache() {
        this(1000, DEFAULT_TIMEOUT);
    }

    /**
	 * @param  maxSize	A non-zero strictly positive int indicating the maximum
	 *		    size the cache can possibly grow to (number of
	 *                  objects it will hold at once).
	 * @param  timeout	A non-zero positive integer indicating the time
	 *		    in milliseconds after that an object will expire
	 */
    public TimedLRUCache(int maxSize, long timeout) {
        super(maxSize, timeout);
        lruMap = new LruMap(maxSize);
    }

    //======================================================================
    //	IL Implementation Methods
    //======================================================================
    protected void putTimedCachedObject(Object key, TimedCachedObject obj) {
        synchronized (CACHE_LOCK) {
            lruMap.put(key, obj);
        }
    }

    protected TimedCachedObject getTimedObject(Object key) {
        synchronized (CACHE_LOCK) {
            TimedCachedObject token = (TimedCachedObject) lruMap.get(key);

            if (token == null) {
                return null;
            } else if (token.getExpiryTime() <= System.currentTimeMillis()) {
                lruMap.remove(key);
                return null;
            } else {
                return token;
            }
        }
    }

    /**
	 * @bound Any Object exception=UnsupportedOperationException;
	 */
    public Object getAnyObject() {
        throw new UnsupportedOperationException();
    }

    protected TimedCachedObject removeTimedObject(Object key) {
        synchronized (CACHE_LOCK) {
            return (TimedCachedObject) lruMap.remove(key);
        }
    }

    protected void closeCache() {
        super.closeCache();
        synchronized (CACHE_LOCK) {
            lruMap.clear();
        }
    }

    protected void removeAll(CachedObjectFilter filter) {
        Iterator i = lruMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            TimedCachedObject obj = (TimedCachedObject) entry.getValue();
            if (filter.accept(obj)) {
                i.remove();
                if (parity)
                    break;
            }
        }
    }

}
