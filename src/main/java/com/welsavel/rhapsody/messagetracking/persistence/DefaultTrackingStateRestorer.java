/*
 * Restores tracking at startup by handing the DB access executor a SentMessageResendAccess built
 * around this restorer; that access runs its query and resends each persisted sent message. The
 * restorer itself only holds the collaborators, and the package-private static getters let the
 * access read the ID map, resender, display name holder and logger while it executes. Both
 * database exceptions from the executor are wrapped in TrackingPersistenceException, so callers
 * handle that type plus InterruptedException.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.core.DisplayNameHolder;
import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBAccessExecutor;
import com.welsavel.rhapsody.db.DatabaseIDMap;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.TrackingStateRestorer;
import com.welsavel.rhapsody.persistence.MessageResender;

/**
 * The default tracking state restorer. It resends the tracked messages of the
 * persisted sent tracking states.
 */
public class DefaultTrackingStateRestorer implements TrackingStateRestorer {
    /**
     * This is the only field this class reads itself; the other fields are only handed out through
     * the static getters below.
     */
    private final DBAccessExecutor dbAccessExecutor;
    private final DatabaseIDMap databaseIDMap;
    private final MessageResender messageResender;
    private final DisplayNameHolder displayNameHolder;
    private final Logger logger;

    /**
     * @param dbAccessExecutor  the db access executor
     * @param idMap             the database ID map
     * @param dnHolder          the display name holder
     * @param messageResender   the message resender
     * @param logger            the logger
     */
    public DefaultTrackingStateRestorer(DBAccessExecutor dbAccessExecutor,
                                        DatabaseIDMap idMap,
                                        DisplayNameHolder dnHolder,
                                        MessageResender messageResender,
                                        Logger logger) {
        this.dbAccessExecutor = dbAccessExecutor;
        this.databaseIDMap = idMap;
        this.displayNameHolder = dnHolder;
        this.messageResender = messageResender;
        this.logger = logger;
    }

	/**
	 * Restores the message trackers from the sent message list.
	 * 
	 * @throws TrackingPersistenceException     if the method fails
	 * @throws InterruptedException
	 */
    public void restoreTrackingState() throws TrackingPersistenceException, InterruptedException {
        try {
            // The access receives this instance rather than separate collaborators, so it reads
            // them through the static getters at execution time.
            DBAccess resendAccess = new SentMessageResendAccess(this);
            // The executor's return value is ignored; SentMessageResendAccess.execute returns null
            // and does its work through side effects.
            dbAccessExecutor.executeDBAccess(resendAccess);

        } catch (DBClosedException e) {
            // Both DB exception types are kept as the cause, so the original failure remains
            // visible to callers of restoreTrackingState.
            throw new TrackingPersistenceException(decodeString(""), e);

        } catch (DBExecutionException e) {
            throw new TrackingPersistenceException(decodeString(""), e);
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String ret) {
        // Empty input is returned at once; without this check the do-while would index position 0
        // of an empty array and throw ArrayIndexOutOfBoundsException.
        if (ret.length() == 0) return ret;
        char[] retchars = ret.toCharArray();
        int i = 0;
        do {
            int key;
            // The key cycles with the index modulo 5; for example, index 7 gives 7 % 5 = 2 and
            // uses the third key. Because XOR with the same key sequence undoes itself, applying
            // the method twice returns the input.
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 75;
                    break;
            }
            retchars[i] = (char) (retchars[i] ^ key);
            i++;
        } while (i < retchars.length);
        return new String(retchars);
    }

    /**
     * These static getters take the restorer as an argument so that SentMessageResendAccess, in
     * the same package, can reach the private collaborators.
     */
    static Logger getLogger(DefaultTrackingStateRestorer restorer) {
        return restorer.logger;
    }

    static DisplayNameHolder getDisplayNameHolder(DefaultTrackingStateRestorer restorer) {
        return restorer.displayNameHolder;
    }

    static DatabaseIDMap getDatabaseIDMap(DefaultTrackingStateRestorer restorer) {
        return restorer.databaseIDMap;
    }

    static MessageResender getMessageResender(DefaultTrackingStateRestorer restorer) {
        return restorer.messageResender;
    }
}
