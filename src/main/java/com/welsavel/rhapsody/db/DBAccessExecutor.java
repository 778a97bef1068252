package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.sql.SQLException;

/**
 * Defines methods necessary to sequence DBAccess commands.
 */
public interface DBAccessExecutor {

    /**
     * Executes the supplied DBAccess instance.
     *
     * @param dba database access
     * @return DBAccess return value
     * @throws DBExecutionException
     * @throws DBClosedException
     * @throws InterruptedException if operation interrupted
     */
    public Object executeDBAccess(DBAccess dba) 
        throws DBClosedException, DBExecutionException, InterruptedException;

    /**
     * Executes the supplied DBAccess instance with a limited number of
     * retries.
     *
     * @param dba database access
     * @return DBAccess return value
     * @throws DBExecutionException
     * @throws SQLException
     * @throws InterruptedException if operation interrupted
     * @throws DBClosedException
     */
    public Object executeDBAccessLimitedRetry(DBAccess dba) 
        throws SQLException, DBExecutionException, InterruptedException, DBClosedException;

    /**
     * Executes the supplied DBAccess instance, ignoring interrupts.
     *
     * @param dba database access
     * @return DBAccess return value
     * @throws DBExecutionException
     * @throws DBClosedException
     */
    public Object executeDBAccessIgnoreInterrupts(DBAccess dba) 
        throws DBClosedException, DBExecutionException;
}
