/*
 * Hands out the next ID for tracked messages and for tracking events, as two separate sequences.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

public interface DatabaseIDProvider {
    
    public long getNextTrackingID();
    

    public long getNextTrackingEventID();

}
