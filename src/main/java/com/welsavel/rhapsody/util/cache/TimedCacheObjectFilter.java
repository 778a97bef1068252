package com.welsavel.rhapsody.util.cache;

//==========================================================================
//	IL TimedCacheObjectFilter
//==========================================================================
/**
 * @tier helper
 * @precis A filter that accepts TimedCachedObjects expiring at or before
 * a given time
 */
public class TimedCacheObjectFilter implements CachedObjectFilter {
    //======================================================================
    //	IL Object Implementation
    //======================================================================
    private final long expiryLimit;

    public TimedCacheObjectFilter(long expiryLimit) {
        this.expiryLimit = expiryLimit;
    }

    //======================================================================
    //	IL CachedObjectFilter Interface
    //======================================================================
    public boolean accept(CachedObject obj) {
        if (!(obj instanceof TimedCachedObject))
            return false;
        TimedCachedObject tco = (TimedCachedObject) obj;
        return (tco.getExpiryTime() <= expiryLimit);
    }
}
