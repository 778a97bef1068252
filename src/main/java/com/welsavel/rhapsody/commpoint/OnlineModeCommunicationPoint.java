package com.welsavel.rhapsody.commpoint;

import java.util.Set;

/**
 * An extension of CommunicationPoint whose orphaned connections are cleaned
 * up on a schedule.
 * 
 * @see com.welsavel.rhapsody.commpoint.OnlineModeCommunicationPointScheduler
 */
public interface OnlineModeCommunicationPoint extends CommunicationPoint {
    
    /**
     * Return a Set containing IDs that identify valid
     * connections for this communication point
     */
    public Set getValidConnectionIDs();
    
    
    /**
     * Get the time period in milliseconds between cleanups of orphaned
     * connections.
     */
    public long getOrphanCleanupPeriod();

}
