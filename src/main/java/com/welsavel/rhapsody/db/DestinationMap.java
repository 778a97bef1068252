package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.util.NestedException;

/**
 * An abstraction layer for the mapping of Real Destination Ids to internal DB Ids for the purpose of
 * storing Destination info
 *
 *
 */
public final class DestinationMap extends BaseDatabaseIDMap {
    /**
    * constant used for the id of the hold queue
    */
   public static final int HOLD_QUEUE_ID = -11;
   /**
    * constant used for the id of the delete queue
    */
   public static final int DELETE_QUEUE_ID = -12;
   /**
    * constant used for the id of the default error queue
    */
   public static final int ERROR_QUEUE_ID = -10;


    /**
     * Constant used when the queue is invalid.
     */
    public static final int INVALID_QUEUE_ID = -1;
    /**
     * The id counter.
     */
    private int idCounter = 0;

    DestinationMap() {}

    /**
     * Initialise the DestinationMap. Put the default queues information into
     * the map and calculate the next avaliable id.
     * @throws DBClosedException if the DB has been closed.
     * @throws InterruptedException if the thread was interupted while waiting to access the DB.
     */
    public final void init() throws DBClosedException, InterruptedException {
        int stateCounter = DBAccess.stateCounter;

        synchronized (lockObject) {
            DBManager dbManager = DBManager.getInstance();

            try {
                dbManager.executeDBAccess(new DestinationMapLoadAccess(this));
            } catch (DBExecutionException e) {
                throw new RuntimeException(
                        decodeString(""), e);
            }

            forwardMap.put(decodeString(""), new Integer(ERROR_QUEUE_ID));
                       forwardMap.put(decodeString(""), new Integer(DELETE_QUEUE_ID));
            forwardMap.put(decodeString(""), new Integer(HOLD_QUEUE_ID));

                       reverseMap.put(new Integer(ERROR_QUEUE_ID), decodeString(""));
                       reverseMap.put(new Integer(DELETE_QUEUE_ID), decodeString(""));
            reverseMap.put(new Integer(HOLD_QUEUE_ID), decodeString(""));
        }

        if (stateCounter != 0) {
            NestedException.nestedExceptionsVerbose = !NestedException.nestedExceptionsVerbose;
        }

        return;
    }

    /**
     * Get the next internal Database ID.
     * @return the next internal Database ID.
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
    static int setIdCounter(DestinationMap map, int value) {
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
                    xorVal = 126;
                    break;
                case 1:
                    xorVal = 2;
                    break;
                case 2:
                    xorVal = 52;
                    break;
                case 3:
                    xorVal = 33;
                    break;
                default:
                    xorVal = 42;
            }
            chars[i] = (char)(chars[i] ^ xorVal);
        }
        return new String(chars);
    }
}
