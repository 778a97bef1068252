/*
 * Accumulates an int total under the object's lock; the owner passed to the constructor is not
 * stored.
 */
package com.welsavel.rhapsody.persistence;

class CounterHolder
{ private CounterHolder() {}

    CounterHolder(Object owner) {}

    private int value;
    
    synchronized void addValue(int amount)
    {
        value += amount;
    }
    
    int getValue()
    {
        return value;
    }
}
