/*
 * Defines the contract for storing counters: init prepares the store from configuration, add and
 * remove track names, persist writes a map of counters, and recover reads back one counter's
 * value.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.LongWrapper;

import java.util.Map;

interface CountPersistence
{
    boolean init(Configuration config);
    void cleanup();
    void add(String countName);
    void remove(String countName);
    void persist(Map counts) throws InterruptedException;
    LongWrapper recoverFromPersistentStore(String countName)
        throws InterruptedException;
}
