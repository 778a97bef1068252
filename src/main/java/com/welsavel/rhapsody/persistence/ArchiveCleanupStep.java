/*
 * Archive strategy that, for a cutoff date, runs two database jobs in order through the shared
 * DBManager: a cleanup job, then a delete-by-time job, each given the date as epoch milliseconds.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.util.Date;

class ArchiveCleanupStep implements ArchiveStrategy
{
    private final ArchiveSchedulerFactory   factory;
    
    ArchiveCleanupStep(ArchiveSchedulerFactory factory)
    {
        this.factory = factory;
    }
    
    
    public void execute(Date at)
    throws DBClosedException, DBExecutionException, InterruptedException
    {
        
        ArchiveCleanupJob acj = new ArchiveCleanupJob(at.getTime());
        DBManager.getInstance().executeDBAccess(acj);
        
        // Runs only after the cleanup job returns; an exception from that job skips this one.
        ArchiveDeleteByTimeJob adbtj = new ArchiveDeleteByTimeJob(at.getTime());
        DBManager.getInstance().executeDBAccess(adbtj);

    }
}
