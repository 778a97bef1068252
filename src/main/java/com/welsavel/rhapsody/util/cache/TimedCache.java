package com.welsavel.rhapsody.util.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * @tier helper
 * @precis This is the subclass of AbstractCache for caches that support
 * timeouts.
 */
public abstract class TimedCache extends AbstractCache {
    /* ================================================================== */
    /* Define constants and members                                       */
    /* ================================================================== */
    /**
     * @precis The default time after which an object will time out.
     * This is 10 minutes
     */
    public static final long DEFAULT_TIMEOUT = 60 * 10 * 1000;

    /**
     * @precis  This constant defines an infinite timeout for the object in
     * the cache.  The object will not timeout.
     */
    public static final long INFINITE_TIMEOUT = Long.MAX_VALUE;

    private final long timeout;

    /* ================================================================== */
    /* Cleaner thread                                                     */
    /* ================================================================== */
    private static CleanerThread cleaner;

    private static List caches = new ArrayList();
    private static final Object registryLock = new Object();

    /**
	 * @postcond Creates a cache with the default capacity of
	 * 1000 objects and the default timeout
	 */
    public TimedCache() {
        this(1000, DEFAULT_TIMEOUT);
    }

    /**
	 * @param  maxSize	The maximum number of objects to be stored in the
	 *                  cache
	 * @param timeout	The time in milliseconds after that an object
	 *                  will time out and be disposed of
	 */
    public TimedCache(int maxSize, long timeout) {
        super(maxSize);
        if (maxSize == Integer.MAX_VALUE && timeout == Long.MAX_VALUE) {
            throw new IllegalArgumentException(decodeString30(""));
        }
        if (timeout < 1)
            throw new IllegalArgumentException(decodeString30("")+ timeout + decodeString30(""));
        this.timeout = timeout;
        register(this);
    }

    private long getTimeout() {
        return timeout;
    }

    /**
	 * @precond  key is a non-null Object
	 * @param key The Object to look for in the cache
	 * @postcond If an object matching this key is still in the cache and is
	 * 		still valid then it is returned. Otherwise null is returned
	 * @return The object corresponding to the key that has been provided (or
	 * null if either the object has timed-out or an object matching this key
	 * is not present in the cache)
	 */
    public final Object getObject(Object key) {
        TimedCachedObject tco = getTimedObject(key);
        return (tco == null) ? null : tco.getUserObject();
    }

    /**
	 * Should return the TimedCachedObject that corresponds to the given key
	 * or null if the object was either never in the cache or the object has
	 * timed-out
	 */
    protected abstract TimedCachedObject getTimedObject(Object key);

    public Object removeObject(Object key) {
        return removeTimedObject(key);
    }

    protected abstract TimedCachedObject removeTimedObject(Object key);

    protected abstract void removeAll(CachedObjectFilter filter);

    private void removeMatching(CachedObjectFilter filter) {
        synchronized (CACHE_LOCK) {
            removeAll(filter);
        }
    }

    /**
	 * @postcond Removes this cache from the shared cleaner thread
	 */
    protected void finalize() {
        unregister(this);
    }

    protected void closeCache() {
        unregister(this);
    }

    public final void putObject(Object key, Object obj) {
        putTimedCachedObject(key, new ExpiringObject(obj, timeout));
    }

    protected abstract void putTimedCachedObject(Object key, TimedCachedObject tco);

    /* ================================================================== */
    /* Static methods to start manipulate the shared cleaner thread       */
    /* ================================================================== */
    /**
     * Adds the specified cache to the list of caches being scavenged by
     * a shared <code>CleanerThread</code> instance, starting this
     * <code>CleanerThread</code> instance if needed.
     *
     * @param    cache    the cache to add
     * @postcond The cache is added thread safely
     */
    private static final void register(TimedCache cache) {
        synchronized (registryLock) {
            if (cache != null) {
                // Don't register caches that are infinite anyway
                if (cache.getTimeout() == INFINITE_TIMEOUT)
                    return;
                // Don't register a cache that is already in the list
                if (caches.contains(cache))
                    return;
                // Add it to the list
                List newList = new ArrayList(caches);
                newList.add(cache);
                caches = newList;
                if (cleaner == null) {
                    cleaner = new CleanerThread();
                    cleaner.startThread();
                }
            }
        }
    }

    /**
     * Remove the specified cache from the list of caches being scavenged by
     * a shared <code>CleanerThread</code> instance, shutting down
     * this <code>CleanerThread</code> instance if needed.
     *
     * @param    cache    the cache to remove
     * @postcond the cache is removed thread safely
     */
    private static final void unregister(AbstractCache cache) {
        synchronized (registryLock) {
            if (cache == null || !caches.contains(cache)) {
                return;
            }
            List newList = new ArrayList(caches);
            newList.remove(cache);
            caches = newList;

            if (caches.isEmpty()) {
                cleaner.stopThread();
                cleaner = null;
            }
        }
    }

    /* ================================================================== */
    /* Code to support access to all TimedCaches from the Cleaner Thread  */
    /* ================================================================== */
    // This is a thread-safe read-only list of all the TimedCaches.
    // The list is replaced rather than modified, so the CleanerThread can
    // read it without synchronization

    /**
	 * This is provided so that the CleanerThread can get a list of all
	 * the current timed caches from which to do the cleaning
	 */
    static List getCaches() {
        return caches;
    }

    static long timeoutOf(TimedCache cache) {
        return cache.getTimeout();
    }

    static void filterCache(TimedCache cache, CachedObjectFilter filter) {
        cache.removeMatching(filter);
    }

private static String decodeString30(String encoded){char[] chars=encoded.toCharArray(),key={46,107,91,71,58};for(int i=0;i<chars.length;i++){chars[i]^=key[i%key.length];}return new String(chars);}
}
