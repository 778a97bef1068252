package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.util.cache.LRUCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Synchronize an OUT_IN communication point by remembering recently tracked
 * messages and the ids of responses received for them without a match.
 *
 */
class DefaultConnectionResponseSynchroniser implements OutInConnectionResponseSynchroniser {
    /**
     * The factory this synchroniser was created for.
     */
    private final DefaultCommunicationThreadFactory factory;

    /**
     * LRU cache of tracking ids whose tracking completed with a matched response.
     */
    private final LRUCache responseCache;

    /**
     * Keeps track of responses that are received when not requested.
     */
    private final Set unsynchronisedResponses;

    /**
     * Decoded string literal.
     */
    private final String trackingKey;


    DefaultConnectionResponseSynchroniser( DefaultCommunicationThreadFactory factory ) {
        this.factory = factory;
        this.responseCache = new LRUCache(10);
        this.unsynchronisedResponses = 
            Collections.synchronizedSet( new HashSet(10) );
        trackingKey = decodeString("");
    }

    /**
     * Remembers the tracking id of a message whose tracking completed with a
     * matched response.
     */
    public void onTrackingCompletionWithMatchedResponse( MessageControlId trackingId) {
        responseCache.put(trackingId, decodeString(""));
    }

    /**
     * Records the message id if the tracking id is in the cache, and returns
     * whether it was.
     */
    public boolean onReceivingUnmatchedResponse( long messageId, MessageControlId trackingId ) {
        if (responseCache.get(trackingId) != null) {
            unsynchronisedResponses.add(new Long(messageId));
            return true;
        }
        return false;
    }

    /**
     * Determine whether the message id was recorded by the
     * onReceivingUnmatchedResponse method.
     */
    public boolean unsynchResponseReceived( long messageId ) {
        return unsynchronisedResponses.contains( new Long(messageId) );
    }

    private static String decodeString(String inStr) {
        char[] val = inStr.toCharArray();
        for( int i = 0, len = val.length; i < len; i++ )
          val[i] ^= KEYS[i % KEYS.length];
        return new String( val );
    }

    private static final int[] KEYS = {
                57, 64, 58, 23, 72
        };
}
