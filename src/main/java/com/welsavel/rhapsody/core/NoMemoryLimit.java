/*
 * Implements MemoryLimit with no bookkeeping, so allocations never block or fail.
 */
package com.welsavel.rhapsody.core;

public class NoMemoryLimit
    implements MemoryLimit
{

    public void before(long amount)
    {
        // Does nothing
    }

    public void after(long amount)
    {
        // Does nothing
    }

}
