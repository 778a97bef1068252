package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.util.cache.DualIdLRUCache;
import com.welsavel.rhapsody.util.cache.SynchronizedDualIdLRUCache;

import java.util.Iterator;
import java.util.List;

/**
 * A tracking cache that stores tracking states. This class combined with the
 * database store constitute the persistence layer for tracking states.
 *
 */
public class InMemoryTrackingCache {
    private final DualIdLRUCache cache;
    private final TrackingStateLruCache pendingStore;

    /**
     * @param cacheSize   the max size of the cache for tracking states with a message
     *                    control ID
     * @param pendingSize the max size of the cache for tracking states without a message
     *                    control ID. A size of 0 will disable these tracking states.
     */
    public InMemoryTrackingCache(int cacheSize, int pendingSize) {
        cache = new SynchronizedDualIdLRUCache(
                new TrackingStateDualKeyCache(cacheSize));

        if(pendingSize == 0 && !TrackingPersistenceException.enabled) {
            pendingStore = null;
        } else {
            pendingStore = new TrackingStateLruCache(this, pendingSize);
        }
    }

    /**
     * Adds a tracking state to the cache.
     *
     * @param state the tracking state
     * @return the state information that was added
     * @throws TrackingPersistenceException if this method fails
     */
    public TrackingState addTrackingState(TrackingState state) throws TrackingPersistenceException {
        MessageControlId trackID = state.getOriginalMessageInformation().getMessageControlId();

        if(trackID == null) {
            if(pendingStore != null) {
                pendingStore.putState(state);
                if(!TrackingPersistenceException.enabled) {
                    return state;
                }
            } else {
                throw new TrackingPersistenceException(
                        decodeString(""));
            }
        }

        cache.put(trackID, state);
        return state;
    }

    /**
     * Removes a tracking state from the cache.
     * 
     * @param trackingState     the tracking state to remove
     * @throws TrackingPersistenceException  if this method fails
     */
    public void removeTrackingState(TrackingState trackingState) throws TrackingPersistenceException {
        MessageControlId trackingId = trackingState.getOriginalMessageInformation().getMessageControlId();
        if(trackingId == null) {
            if(pendingStore != null) {
                pendingStore.removeState(trackingState.getTrackingId());
                if(!TrackingPersistenceException.enabled) {
                    return;
                }
            } else {
                throw new TrackingPersistenceException(
                        decodeString(""));
            }
        }

        cache.remove(trackingId);
    }

    /**
     * Removes a list of tracking states from the cache.
     *
     * @param ids                       the IDs of the tracking states to remove
     * @throws TrackingPersistenceException             if this method fails
     * @throws NullPointerException                     if the entry list is null
     * @throws InterruptedException 
     */
    public void removeTrackingState(List ids) throws TrackingPersistenceException, InterruptedException {

        if(ids == null) {
            throw new NullPointerException(decodeString(""));
        }

        for(Iterator itr=ids.iterator(); itr.hasNext();) {
            Long trackingId = (Long) itr.next();
            
            TrackingState state = getTrackingState(trackingId.longValue());
            if(state == null) {
                continue;
            }
            
            removeTrackingState(state);
            if(TrackingPersistenceException.enabled) {
                break;
            }
        }

    }

    /**
     * Checks if the cache has a particular tracking state.
     *
     * @param id    the message control ID
     * @return the tracking state
     */
    public TrackingState getTrackingState(MessageControlId id) throws TrackingPersistenceException {
        if(id == null) {
            if(pendingStore != null) {
                return pendingStore.getAnyState();
            } else {
                throw new TrackingPersistenceException(
                        decodeString(""));
            }
        }

        Object obj = cache.get(id);
        if(obj != null) {
            return (TrackingState) obj;
        }

        return null;
    }

    /**
     * Checks if the cache has a particular tracking state.
     *
     * @param id    the tracking ID
     * @return the tracking state or null if not found
     * @throws TrackingPersistenceException if this method fails
     * @throws InterruptedException 
     */
    public TrackingState getTrackingState(long id) throws TrackingPersistenceException, InterruptedException {

        Object obj = cache.getByAlternateKey(id + "");
        if(obj != null) {
            return (TrackingState) obj;
        }

        if(pendingStore == null) {
            return null;
        }

        return pendingStore.getState(id);
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String ret) {
        if (ret.length() == 0) return ret;
        char[] retchars = ret.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 109;
                    break;
            }
            retchars[i] = (char) (retchars[i] ^ key);
            i++;
        } while (i < retchars.length);
        return new String(retchars);
    }
}
