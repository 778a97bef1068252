/*
 * Caches each route's persistence flag for lock-free reads: writers replace the whole map instead
 * of changing it, and reset swaps in an empty one.
 */
package com.welsavel.rhapsody.core;

import java.util.HashMap;

public class RoutePersistenceModeCache
{
    /**
     * Lock-Free storage of routes and their persistence modes.
     */
    private volatile HashMap modes = new HashMap();

    public void reset()
    {
        modes = new HashMap();
    }

    public Boolean get(String route)
    {
        return (Boolean)modes.get(route);
    }

    public synchronized void put(String route, Boolean persisted)
    {
        Boolean persistedBoolean = get(route);
        if (persistedBoolean == null || persistedBoolean != persisted)
        {
            // Copy, then publish through the volatile field, so concurrent get calls never see a
            // half-updated map.
            HashMap mapCopy = (HashMap)modes.clone();
            mapCopy.put(route,persisted);
            modes = mapCopy;
        }  
    }
}
