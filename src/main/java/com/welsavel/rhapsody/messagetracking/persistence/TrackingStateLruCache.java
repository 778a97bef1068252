package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.util.cache.LRUCache;

/**
 * An LRU cache of tracking state objects keyed by their tracking id
 */
class TrackingStateLruCache {
  final LRUCache lruCache;  // an LRUCache to associate longs with TrackingState objects, used internally
  private final InMemoryTrackingCache owningCache;

  TrackingStateLruCache(InMemoryTrackingCache owningCache, int capacity) {
    this.owningCache = owningCache;
    this.lruCache = new LRUCache(capacity);
  }

  TrackingState getState(long tid) {
    return (TrackingState)lruCache.get(new Long(tid));
  }

  TrackingState getAnyState() {
    return (TrackingState)lruCache.getAny();
  }

  void putState(TrackingState state) {
    lruCache.put(new Long(state.getTrackingId()), state);
  }

  void removeState(long tid) {
    lruCache.remove(new Long(tid));
  }
}
