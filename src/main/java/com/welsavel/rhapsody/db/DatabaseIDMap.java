package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;

import java.util.List;

/**
 * Interface used to abstract mapping of Real IDs to Internal DB IDs.
 *
 *
 */
public interface DatabaseIDMap {
    /**
     * Initialise the DatabaseIDMap. This involves loading up the real IDs from the tables.
     * @throws DBClosedException if the DB has been closed.
     * @throws InterruptedException if the thread was interupted while waiting to access the DB.
     */
    void init() throws DBClosedException, InterruptedException;

    /**
     * Return the internal database ID for the specified real ID.
     * @param realId the real ID of the entry in the map.
     * @return the internal database ID associated with the real ID.
     * @throws DBClosedException if the DB has been closed.
     * @throws InterruptedException if the thread was interupted while waiting to access the DB.
     */
    int getDatabaseID(String realId) throws DBClosedException, InterruptedException;

    /**
     * Return the real ID for the specified internal database ID.
     * @param databaseId the internal database ID.
     * @return the real ID associated with the internal database ID.
     * @throws DBClosedException if the DB has been closed.
     * @throws InterruptedException if the thread was interupted while waiting to access the DB.
     */
    String getRealID(int databaseId) throws DBClosedException, InterruptedException;

    /**
     * Register a set of IDs in the database.
     * @param list the list of real IDs to register.
     * @throws DBClosedException if the DB has been closed.
     * @throws InterruptedException if the thread was interupted while waiting to access the DB.
     */
    void registerRealIDs(List list) throws DBClosedException, InterruptedException;
}
