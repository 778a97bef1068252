package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.util.cache.DualIdLRUCache;

/**
 * A dual key LRU cache that associates tracking id and queued message id with the same tracking state object to be used for tracking state lookup by
 * either one of those two keys
 */
class TrackingStateDualKeyCache extends DualIdLRUCache {
  public TrackingStateDualKeyCache(int capacity) {
    super(capacity);
  }

  protected Object getAlternateKey(Object key) {
    if (key == null)
      return null;

    else {
      return "" + ((TrackingState)key).getTrackingId();
    }
  }
}
