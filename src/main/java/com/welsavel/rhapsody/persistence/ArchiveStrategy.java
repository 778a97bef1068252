package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.util.Date;

/**
 * A way of removing archived data older than a given time.
 */
interface ArchiveStrategy
{
    void execute(Date at)
    throws DBClosedException, DBExecutionException, InterruptedException;
}
