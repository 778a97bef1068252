package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

/**
 * An abstraction layer for the mapping of Real Origin IDs to internal DB IDs.
 *
 *
 */
public final class OriginMap extends BaseDatabaseIDMap {
    /**
     * The id counter.
     */
    private int idCounter = 0;

    OriginMap() {}

    /**
     * Initialise the OriginMap. Calculate the next available id.
     * @throws DBClosedException if the DB has been closed.
     * @throws InterruptedException if interupted while waiting to use the DB.
     */
    public final void init() throws DBClosedException, InterruptedException {
        synchronized (lockObject) {
            DBManager dbManager = DBManager.getInstance();

            try {
                dbManager.executeDBAccess(new OriginMapLoadAccess(this));
            } catch (DBExecutionException e) {
                throw new RuntimeException(
                        decodeString(""), e);
            }
        }

        return;
    }

    /**
     * Get the next internal Database ID.
     * @return the next internal database ID.
     */
    protected final synchronized int getNextID() {
        return ++idCounter;
    }

    /**
     * Return the statement used to load real IDs from the database.
     * @return a String representing a SQL statement.
     */
    protected final String getSelectRealIDStatement() {
        return decodeString("");
    }

    /**
     * Return the statement used to select a single real ID for the map.
     * @return a String representing a SQL statement.
     */
    protected final String getSelectDatabaseIDStatement() {
        return decodeString("");
    }

    /**
     * Return the statement used to insert a new ID into the map.
     * @return a String representing a SQL statement.
     */
    protected final String getInsertIDStatement() {
        return decodeString("");
    }

    /**
     * Set the id counter of the given map.
     * @return the value that was set.
     */
    static int setIdCounter(OriginMap map, int value) {
        map.idCounter = value;
        return value;
    }

    /**
     * Restores an encoded string constant.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int xorIdx = 0;
        for(int i=0,l=chars.length;i<l;i++,xorIdx++) {
            xorIdx%=5;
            int xorVal = 0;
            switch ( xorIdx ) {
                case 0:
                    xorVal = 43;
                    break;
                case 1:
                    xorVal = 76;
                    break;
                case 2:
                    xorVal = 97;
                    break;
                case 3:
                    xorVal = 39;
                    break;
                default:
                    xorVal = 66;
            }
            chars[i] = (char)(chars[i] ^ xorVal);
        }
        return new String(chars);
    }
}
