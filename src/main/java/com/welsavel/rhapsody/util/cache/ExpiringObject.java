package com.welsavel.rhapsody.util.cache;

//==========================================================================
//	IL ExpiringObject
//==========================================================================
/**
 * @tier helper
 * @precis This class decorates an Object to provide an expiry time.  The
 * expiryTime property uses System.currentTimeMillis() as a basis.
 */
class ExpiringObject implements TimedCachedObject {
    //======================================================================
    //	IL Constructor and Members
    //======================================================================
    private final Object userObject;
    private final long expiryTime;

    public ExpiringObject(Object obj, long timeout) {
        userObject = obj;
        long now = System.currentTimeMillis();
        // Overflow means the object never expires
        if (now + timeout < 0)
            expiryTime = Long.MAX_VALUE;
        else
            expiryTime = now + timeout;
    }

    //======================================================================
    //	IL Implementation of TimedCachedObject Interface
    //======================================================================
    public Object getUserObject() {
        return userObject;
    }

    public long getExpiryTime() {
        return expiryTime;
    }
}
