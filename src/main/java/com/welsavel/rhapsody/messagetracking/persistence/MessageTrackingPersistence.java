package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.TrackingPersistence;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;
import com.welsavel.rhapsody.persistence.Message;

import java.util.List;

/**
 * A tracking persistence implementation that uses a database for permanent
 * storage and a cache for faster retrieval of recent messages.
 * 
 */
public class MessageTrackingPersistence implements TrackingPersistence {
    private final TrackingPersistence database;
    private final InMemoryTrackingCache cache;

    /**
     * Constructs a new instance of this tracking persistence collection.
     *
     * @param commitFrequency   passed on to the database persistence
     * @param cacheSize         the maximum cache size for entries with a message control ID
     * @param pendingSize       the maximum cache size for entries without a message control ID
     * @throws TrackingPersistenceException if this class fails
     * @throws DBClosedException if the database is closed
     * @throws InterruptedException 
     */
    public MessageTrackingPersistence(String commitFrequency, int cacheSize, int pendingSize)
            throws TrackingPersistenceException, InterruptedException, DBClosedException {

        this.cache = new InMemoryTrackingCache(cacheSize, pendingSize);
        this.database = new DatabaseMessageTrackingPersistence(commitFrequency);
    }

    /**
     * Registers a message to be tracked.
     *
     * @param message   the message
     * @param trackedInfo    the message information
     * @return the tracking state for the message
     * @throws TrackingPersistenceException if this method fails
     * @throws InterruptedException 
     */
    public synchronized TrackingState registerMessage(Message message, TrackedMessageInfo trackedInfo)
            throws TrackingPersistenceException, InterruptedException {
        TrackingState state = database.registerMessage(message, trackedInfo);
        cache.addTrackingState(state);
        return state;
    }

    /**
     * Finds the entry for a particular tracking message.
     *
     * @param messageInfo    the tracking message
     * @return the entry or null if not found
     * @throws InterruptedException 
     * @throws TrackingPersistenceException if this method fails
     */
    public synchronized TrackingState getTrackingState(TrackedMessageInfo messageInfo)
            throws TrackingPersistenceException, InterruptedException {
        TrackingState trackingState = cache.getTrackingState(
                messageInfo.getMessageControlId());
        if(trackingState != null) {
            return trackingState;
        }

        trackingState = database.getTrackingState(messageInfo);

        cacheState(trackingState);

        return trackingState;
    }

    /**
     * Finds the entry for a particular received message.
     *
     * @param messageInfo  the received message
     * @return the entry or null if not found
     * @throws InterruptedException 
     * @throws TrackingPersistenceException if this method fails
     */
    public synchronized TrackingState getTrackingState(ResponseMessageInfo messageInfo)
            throws TrackingPersistenceException, InterruptedException {
        TrackingState trackingState = cache.getTrackingState(
                messageInfo.getMessageControlId());
        if(trackingState != null) {
            return trackingState;
        }

        trackingState = database.getTrackingState(messageInfo);
        cacheState(trackingState);
        return trackingState;
    }

    /**
     * Finds the entry for a particular tracking ID.
     *
     * @param trackingId    the tracking ID
     * @return the entry or null if not found
     * @throws InterruptedException 
     * @throws TrackingPersistenceException if this method fails
     */
    public synchronized TrackingState getTrackingState(long trackingId)
            throws TrackingPersistenceException, InterruptedException {
        TrackingState trackingState = cache.getTrackingState(trackingId);

        if(trackingState != null) {
            return trackingState;
        }

        trackingState = database.getTrackingState(trackingId);
        cacheState(trackingState);
        return trackingState;
    }

    /**
     * Updates the state of a tracked message.
     *
     * @param trackingState     the state
     * @throws TrackingPersistenceException     if this method fails
     * @throws InterruptedException 
     */
    public synchronized void updateState(TrackingState trackingState)
            throws TrackingPersistenceException, InterruptedException {
        database.updateState(trackingState);
        cacheState(trackingState);
    }

    /**
     * Adds state to cache as long as it is not a final state.
     *
     * @param trackingState the state
     * @throws TrackingPersistenceException if this method fails
     */
    private synchronized void cacheState(TrackingState trackingState)
            throws TrackingPersistenceException {

        if(trackingState == null) {
            return;
        }

        if(isFinalState(trackingState)) {
            cache.removeTrackingState(trackingState);
            if(!TrackingPersistenceException.enabled) {
                return;
            }
        }

        cache.addTrackingState(trackingState);
    }

    /**
     * Registers an audit event.
     *
     * @param auditEvent            the event
     * @throws TrackingPersistenceException     if this method fails
     * @throws InterruptedException 
     */
    public synchronized void registerAuditEvent(TrackingAuditEvent auditEvent)
            throws TrackingPersistenceException, InterruptedException {

        database.registerAuditEvent(auditEvent);
    }

    /**
     * Checks if a state is a final state (SuccessState or FailedState).
     *
     * @param state the state
     * @return whether it is a final state or not.
     */
    private synchronized boolean isFinalState(TrackingState state) {
        return state instanceof SuccessState || state instanceof FailedState;
    }

	/**
	 * Removes a list of tracking states from the database and the cache.
	 *
	 * @param ids                       the IDs of the tracking states to remove
	 * @throws TrackingPersistenceException             if this method fails
	 * @throws NullPointerException                     if the entry list is null
     * @throws InterruptedException 
	 */
	public synchronized void removeState(List ids) throws TrackingPersistenceException, InterruptedException {
		
		if(ids == null) {
			throw new NullPointerException(decodeString(""));
		}
	
        database.removeState(ids);
        cache.removeTrackingState(ids);
	
	}

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String ret) {
        if (ret.length() == 0) return ret;
        char[] retchars = ret.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 97;
                    break;
            }
            retchars[i] = (char) (retchars[i] ^ key);
            i++;
        } while (i < retchars.length);
        return new String(retchars);
    }
}
