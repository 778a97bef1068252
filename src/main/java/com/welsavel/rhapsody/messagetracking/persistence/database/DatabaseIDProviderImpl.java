/*
 * Hands out rising tracking IDs and event IDs from two in-memory counters. The constructor runs a
 * LoadDatabaseIdAccess, built with this instance, through DBManager before the object is returned.
 * Each getter pre-increments its counter under the instance lock, so a counter holding 41 yields
 * 42, then 43.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

public final class DatabaseIDProviderImpl implements DatabaseIDProvider {

    private long trackingIDCounter;
    private long trackingEventIDCounter;


    public DatabaseIDProviderImpl() throws InterruptedException, DBClosedException, DBExecutionException {
        // Any database failure here escapes the constructor, so no provider exists without this
        // load having run.
        DBManager.getInstance().executeDBAccess(new LoadDatabaseIdAccess(this));
    }


    /**
     * Both getters lock on the instance, so two threads calling the same getter on one provider
     * get different values.
     */
    public final synchronized long getNextTrackingID() {
        return ++trackingIDCounter;
    }

    
    public final synchronized long getNextTrackingEventID() {
        return ++trackingEventIDCounter;
    }
    
    
    /**
     * A static package-level setter that takes no lock. It overwrites the counter, so the next
     * getNextTrackingID returns trackingID + 1, and it returns the value it set.
     */
    static long setTrackingID(DatabaseIDProviderImpl idProvider, long trackingID) {
        idProvider.trackingIDCounter = trackingID;
        return trackingID;
    }
    
    static long setTrackingEventID(DatabaseIDProviderImpl idProvider, long trackingEventID) {
        idProvider.trackingEventIDCounter = trackingEventID;
        return trackingEventID;
    }

}
