/*
 * Restores in-memory tracking for each persisted tracked message at startup. A
 * LoadTrackedMessagesQuery runs through the DB access executor, and each returned
 * PersistedTrackingEntry is matched with its stored message and with the tracking controller of
 * its communication point. Entries whose controller is already registered are restored directly
 * through restoreMessageSent. Entries whose communication point exists but has no controller yet
 * are handed to the PendingMessageRestorer that the constructor registered as a registration
 * listener. Entries for communication points that do not exist are dropped, and DB failures are
 * wrapped in TrackingPersistenceException.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.core.CommunicationPointHolder;
import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBAccessExecutor;
import com.welsavel.rhapsody.db.DatabaseIDMap;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.MessageTrackingException;
import com.welsavel.rhapsody.messagetracking.TrackingController;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingStateRestorer;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.util.NestedException;

import java.util.Iterator;
import java.util.List;

/**
 * A generic implementation for restoring a set of message trackers.
 *
 */
public class MessageTrackingStateRestorer implements TrackingStateRestorer {
    private final DBAccessExecutor dbAccessExecutor;
    private final DatabaseIDMap idMap;
    private final MessageStore messageStore;
    private final Logger logger;
    /**
     * Entries that cannot be restored yet are parked here; the same object is registered with the
     * controller registrar as a registration listener.
     */
    private final PendingMessageRestorer restoreListener;
    private final TrackingControllerRegistrar controllerRegistrar;
    private final CommunicationPointHolder communicationPointHolder;

    /**
     * Constructs a new instance and registers a listener that restores pending
     * entries once their tracking controller is registered.
     *
     * @param dbAccessExecutor      calls DBAccess implementations atomically.
     * @param idMap                 used to convert database IDs to real IDs and vice versa.
     * @param messageStore          used for obtaining messages.
     * @param controllerRegistrar   used for restoring tracking states.
     * @param cpHolder              used to find out whether a communication point exists.
     * @param logger                the logger.
     */
    public MessageTrackingStateRestorer(DBAccessExecutor dbAccessExecutor,
                                        DatabaseIDMap idMap,
                                        MessageStore messageStore,
                                        TrackingControllerRegistrar controllerRegistrar,
                                        CommunicationPointHolder cpHolder,
                                        Logger logger) {
        boolean flag = TrackingPersistenceException.enabled;

        this.dbAccessExecutor = dbAccessExecutor;
        this.idMap = idMap;
        this.messageStore = messageStore;
        this.controllerRegistrar = controllerRegistrar;
        this.communicationPointHolder = cpHolder;
        this.logger = logger;

        // Creating and registering the listener in the constructor means it is already attached to
        // the registrar before restoreTrackingState can park entries in it.
        restoreListener = new PendingMessageRestorer(controllerRegistrar, messageStore, logger);

        controllerRegistrar.addTrackingControllerRegistrationListener(restoreListener);

        if(NestedException.controlFlag) {
            TrackingPersistenceException.enabled = !flag;
        }
    }

	/**
	 * Restores the tracking states of the persisted tracked messages.
	 * 
	 * @throws TrackingPersistenceException   if this method fails
	 * @throws InterruptedException 
	 */
    public void restoreTrackingState() throws TrackingPersistenceException, InterruptedException {
        try {
            // The query is given the ID map, which converts between database IDs and real IDs.
            DBAccess getAccess = new LoadTrackedMessagesQuery(idMap);

            // The result is cast to a List whose elements are cast to PersistedTrackingEntry; a
            // different result type would fail with ClassCastException here or in the loop.
            List entries = (List) dbAccessExecutor.executeDBAccess(getAccess);

            for(Iterator itr=entries.iterator(); itr.hasNext();) {
                PersistedTrackingEntry trackingEntry =
                        (PersistedTrackingEntry) itr.next();
                
                Message message = messageStore.getMessage(trackingEntry.getMessageId(), true);

                // A missing stored message is logged with the entry's message ID. The entry is
                // then skipped while the shared TrackingPersistenceException.enabled flag is
                // false.
                if(message == null) {
                    logger.error(decodeString("") + trackingEntry.getMessageId() +
                    		decodeString(""));

                    if(!TrackingPersistenceException.enabled) continue;
                }

                TrackingController messageTracker = controllerRegistrar.
                        getTrackingController(trackingEntry.getCommunicationPointId());

                // With no controller registered, the entry is kept only if its communication point
                // still exists; otherwise it is dropped without logging.
                if(messageTracker == null) {
                	// Only entries of existing communication points may be restored.
                	if(!communicationPointHolder.communicationPointExists(trackingEntry.getCommunicationPointId())) {
                		continue;
                	}
                	
                	// register for the tracker upon initialization
                	restoreListener.addPending(trackingEntry);
                	
                	// While the flag is false, a parked entry is not restored in this pass, and
                	// restoring it is left to the pending listener.
                	if(!TrackingPersistenceException.enabled) continue;
                }

                // A MessageTrackingException for one entry is logged together with the entry. The
                // loop moves on to the next entry unless the shared flag is true.
                try {
                    messageTracker.restoreMessageSent(trackingEntry.getTrackingId(),
                            message, trackingEntry.getCommunicationPointId());
                }catch(MessageTrackingException e) {
                    logger.warn(decodeString("") + trackingEntry +
                            "", e);

                	if (TrackingPersistenceException.enabled) break;
                }
            }

        } catch (DBClosedException e) {
            // Only the two DB exceptions are wrapped, each with its cause; any other unchecked
            // exception from the loop propagates unchanged.
            throw new TrackingPersistenceException(decodeString(""), e);

        } catch (DBExecutionException e) {
            throw new TrackingPersistenceException(decodeString(""), e);
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String ret) {
        // Empty input returns immediately, which keeps the do-while from touching index 0 of an
        // empty array.
        if (ret.length() == 0) return ret;
        char[] retchars = ret.toCharArray();
        int i = 0;
        do {
            int key;
            // The key is chosen by the index modulo 5; for example, index 5 wraps back to the
            // first key.
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 23;
                    break;
            }
            retchars[i] = (char) (retchars[i] ^ key);
            i++;
        } while (i < retchars.length);
        return new String(retchars);
    }
}
