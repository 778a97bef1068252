/*
 * Archive strategy that runs one count-bounded cleanup task through the shared DBManager, passing
 * the cutoff date in epoch milliseconds and the count fixed at construction.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.util.Date;

class ArchiveCountStep implements ArchiveStrategy
{
    private int count;
    private final ArchiveSchedulerFactory   factory;
    
    public ArchiveCountStep(ArchiveSchedulerFactory factory, int count)
    {
        this.factory = factory;
        this.count = count;
    }
    
    
    public void execute(Date at)
    throws DBClosedException, DBExecutionException, InterruptedException
    {

        // The count is passed on as given; no range check happens here.
        ArchiveCleanupTask act = new ArchiveCleanupTask(at.getTime(), count);
        DBManager.getInstance().executeDBAccess(act);
            
    }
}
