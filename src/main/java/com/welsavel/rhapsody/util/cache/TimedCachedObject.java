package com.welsavel.rhapsody.util.cache;

//==========================================================================
//	IL TimedCachedObject interface
//==========================================================================
/**
 * @tier helper
 * @precis This interface extends CachedObject defining additional methods
 * that a timed cache requires to expire cached objects.
 */
public interface TimedCachedObject extends CachedObject {
    /**
     * @precond   A test for expiry is to be performed against this object or
     * it is to be disposed of depending on its expiry time
     * @precis    The expiry time of this object in milliseconds.
     * @postcond  returns the expiry time for the object in the cache
     */
    long getExpiryTime();
}
