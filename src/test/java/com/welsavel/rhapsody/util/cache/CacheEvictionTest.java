/*
 * Exercises the cache classes: least-recently-used eviction, and a dual-id cache where a value's
 * alternate key replaces an older entry. It also covers TimedLRUCache expiry by age and by
 * filterCache, and a reader waiting while filterCache scans. Each timed test ends with closeCache,
 * which must take the cache out of TimedCache.getCaches().
 */
package com.welsavel.rhapsody.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheEvictionTest {

    /** a tracking-state-like value found by its own id as alternate key */
    private static DualIdLRUCache byId(int capacity) {
        // The alternate key is the first element of the String array value, and the dual-id cache
        // is wrapped in its synchronized form.
        return new SynchronizedDualIdLRUCache(new DualIdLRUCache(capacity) {
            protected Object getAlternateKey(Object value) {
                return ((String[]) value)[0];
            }
        });
    }

    @Test
    public void lruCacheDropsLeastRecentlyUsed() {
        LRUCache cache = new LRUCache(2);
        cache.put("a", "1");
        cache.put("b", "2");
        // Reading a makes b the least recently used, so putting c into the two-slot cache drops b.
        cache.get("a");
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
    }

    @Test
    public void dualIdCacheReplacesEntryWithSameAlternateKey() {
        DualIdLRUCache cache = byId(5);
        // These are two distinct arrays that share the alternate key "7".
        String[] first = { "7" }, second = { "7" };
        cache.put("k1", first);
        // second shares first's alternate key, so k1's entry is dropped even though the two keys
        // differ.
        cache.put("k2", second);
        assertNull(cache.get("k1"));
        assertEquals(second, cache.getByAlternateKey("7"));
        // Putting the same key and value again must leave the entry reachable through both keys.
        cache.put("k2", second);
        assertEquals(second, cache.get("k2"));
        assertEquals(second, cache.getByAlternateKey("7"));
    }

    @Test
    public void timedCacheExpiresObjects() throws Exception {
        TimedLRUCache cache = new TimedLRUCache(10, 3000);
        cache.putObject("a", "1");
        assertEquals("1", cache.getObject("a"));
        // 3100 ms is just past the 3000 ms lifetime given at construction.
        Thread.sleep(3100);
        assertNull(cache.getObject("a"));
        cache.closeCache();
    }

    @Test
    public void cleanerFilterRemovesOnlyExpiredObjects() {
        TimedLRUCache cache = new TimedLRUCache(10, 60000);
        cache.putObject("a", "1");
        TimedCache.filterCache(cache, new TimedCacheObjectFilter(System.currentTimeMillis()));
        assertEquals("1", cache.getObject("a"));
        // A filter timed now keeps the object. A filter timed 120 s ahead, past the 60 s lifetime,
        // removes it.
        TimedCache.filterCache(cache, new TimedCacheObjectFilter(System.currentTimeMillis() + 120000));
        assertNull(cache.getObject("a"));
        cache.closeCache();
        assertFalse(TimedCache.getCaches().contains(cache));
    }

    @Test
    public void readerWaitsWhileTheCleanerScansTheCache() {
        final TimedLRUCache cache = new TimedLRUCache(10, 60000);
        cache.putObject("a", "1");
        cache.putObject("b", "2");
        // accept starts a reader on the same cache and waits for it, then returns false. That
        // false must leave b in place for the final check.
        TimedCache.filterCache(cache, new CachedObjectFilter() {
            public boolean accept(CachedObject obj) {
                Thread reader = new Thread() {
                    public void run() {
                        cache.getObject("a");
                    }
                };
                reader.start();
                try {
                    // The wait is limited to 200 ms so a reader blocked on the cache can't stop
                    // the scan from finishing.
                    reader.join(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return false;
            }
        });
        assertEquals("2", cache.getObject("b"));
        cache.closeCache();
    }
}
