/*
 * Stores and looks up message tracking records and audit events for one destination through
 * database actions run by DBManager. The constructor fixes the destination, its database id, the
 * id provider and a digest. Message control ids are serialised and hashed to a long, and
 * registration and lookup hash them the same way, so both send the same key to the database. Each
 * lookup tries a live-state query first and falls back to a lately-sent query. Static helpers turn
 * state and event classes into the integer codes that are stored. Checked IO and database failures
 * become TrackingPersistenceException, while InterruptedException passes straight to the caller.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.TrackingPersistence;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.audit.CompletedAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.DuplicateResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.LateResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.RegisteredAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.ResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.SentAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.TimeoutAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.UnsolicitedResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.persistence.database.AddResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.persistence.database.AddTrackedMessage;
import com.welsavel.rhapsody.messagetracking.persistence.database.AddTrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.persistence.database.DatabaseIDProvider;
import com.welsavel.rhapsody.messagetracking.persistence.database.DefaultStateDataHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.DeleteMessageTrack;
import com.welsavel.rhapsody.messagetracking.persistence.database.GetLatelySentTrackingState;
import com.welsavel.rhapsody.messagetracking.persistence.database.GetLatelySentTrackingStateByControlID;
import com.welsavel.rhapsody.messagetracking.persistence.database.GetLiveTrackingState;
import com.welsavel.rhapsody.messagetracking.persistence.database.GetLiveTrackingStateByControlID;
import com.welsavel.rhapsody.messagetracking.persistence.database.MessageControlIdHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.ResendDelayedStateDataHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.ResendOrderedStateDataHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.SentStateDataHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.SuccessStateDataHandler;
import com.welsavel.rhapsody.messagetracking.persistence.database.UpdateSentTrackingState;
import com.welsavel.rhapsody.messagetracking.persistence.database.UpdateTrackingState;
import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.RegisteredState;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.ResendOrderedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;
import com.welsavel.rhapsody.persistence.Message;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class DatabaseMessageTrackingPersistence
    implements TrackingPersistence {
    /**
     * Passed with the key to every lookup action, so lookups apply to this destination.
     */
    private final String destinationName;
    /**
     * Resolved once from the destination map. It is written with new tracked messages and
     * sent-state updates, and it is passed to the control-id lookups.
     */
    private final int databaseId;
    /**
     * Shared provider from DBManager that supplies new tracking ids for registrations and new
     * event ids for audit rows.
     */
    private final DatabaseIDProvider idProvider;
    /**
     * One digest instance is reused by every digestToLong call. That method resets it in a finally
     * block so input from one hash never leaks into the next.
     */
    private final MessageDigest digest;
    private final Object lock = new Object();

    private static final Logger logger =
    LogManager.getSystemLog();

    /**
     * Runs in this order: store the destination name, resolve its database id, fetch the id
     * provider, then create the digest. A DBClosedException or InterruptedException raised while
     * DBManager is queried is not wrapped.
     */
    public DatabaseMessageTrackingPersistence(
        String destinationName)
        throws TrackingPersistenceException,
               InterruptedException,
               DBClosedException {
        this.destinationName = destinationName;

        DBManager manager = DBManager.getInstance();

        databaseId =
        manager.getDestinationMap()
            .getDatabaseID(destinationName);

        idProvider =
        manager.getMessageTrackingIDProvider();

        // The algorithm name comes from unmaskString. NoSuchAlgorithmException is wrapped, so a
        // caller only has to handle TrackingPersistenceException when the digest cannot be built.
        try {
            digest =
            MessageDigest.getInstance(
                unmaskString(""));
        } catch (NoSuchAlgorithmException nsae) {
            throw new TrackingPersistenceException(
                unmaskString(""),
                nsae);
        }
    }

    /**
     * Builds the initial record for a message and inserts it, then returns a RegisteredState that
     * carries the message info, the route and the id produced by the insert. A null control id is
     * allowed and changes only the stored hash.
     */
    public TrackingState registerMessage(
        Message message,
        final TrackedMessageInfo msgInfo)
        throws TrackingPersistenceException,
               InterruptedException {
        MessageControlId controlId =
        msgInfo.getMessageControlId();

        String msgName = msgInfo.getMessageName();

        try {
            // -1 is kept when there is no control id. findTrackingState uses the same default, so
            // both sides send identical values for a null id.
            long digestLong = -1L;

            if (null != controlId) {
                MessageControlIdHandler handler =
                new MessageControlIdHandler();

                byte[] data =
                handler.getSerialisedMessageControlId(controlId);

                digestLong =
                DatabaseMessageTrackingPersistence.this.digestToLong(data);
            }

            // The new tracking object holds a reference to this persistence instance. Its only use
            // here is to be serialised by the default handler into the state blob stored with the
            // row.
            DatabaseTrackingState tracking =
            new DatabaseTrackingState(
                DatabaseMessageTrackingPersistence.this,
                msgInfo);

            DefaultStateDataHandler dataHandler =
            new DefaultStateDataHandler();

            byte[] stateData =
            dataHandler.getSerialisedStateData(tracking);

            // Takes a fresh tracking id from the provider on every call. It also carries the
            // message id, database id, route, message name, raw control id, hash and state blob.
            AddTrackedMessage action =
            new AddTrackedMessage(
                DatabaseMessageTrackingPersistence.this.idProvider.getNextTrackingID(),
                message.getMessageID(),
                DatabaseMessageTrackingPersistence.this.databaseId,
                message.getRoute(),
                msgName,
                controlId,
                digestLong,
                stateData);

            // The id placed in the returned state is whatever the insert action returns, cast from
            // Long. If the action returned anything other than a Long, a ClassCastException would
            // escape uncaught.
            final long trackingId =
            ((Long)DBManager.getInstance()
                .executeDBAccess(action))
                .longValue();

            return new RegisteredState(
                msgInfo,
                message.getRoute(),
                trackingId);
        } catch (IOException ioe) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(controlId)
                    .append("")
                    .toString(),
                ioe);
        } catch (DBExecutionException dbee) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(controlId)
                    .append("")
                    .toString(),
                dbee);
        } catch (DBClosedException dbce) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(controlId)
                    .append("")
                    .toString(),
                dbce);
        }
    }

    /**
     * Only the control id in the message info is used. The other getTrackingState overload shares
     * the same search path.
     */
    public TrackingState getTrackingState(
        TrackedMessageInfo msgInfo)
        throws TrackingPersistenceException,
        InterruptedException {
        MessageControlId controlId = msgInfo.getMessageControlId();

        return findTrackingState(controlId);
    }

    /**
     * Reads the control id from the response info, so a reply is found through the same hash that
     * was stored when its request was registered.
     */
    public TrackingState getTrackingState(
        ResponseMessageInfo responseInfo)
        throws TrackingPersistenceException,
               InterruptedException {
        MessageControlId controlId =
        responseInfo.getMessageControlId();

        return findTrackingState(controlId);
    }

    /**
     * Makes two queries. First it asks for a live tracking state by control id and hash. If that
     * finds nothing, it asks for a lately-sent one. The result of the second query is returned as
     * is.
     */
    private TrackingState findTrackingState(
        MessageControlId controlId)
        throws TrackingPersistenceException,
               InterruptedException {
        try {
            long digestLong = -1L;

            // Serialises and hashes the control id exactly as registerMessage does. Changing
            // either side alone would stop stored records from matching their lookups.
            if (null != controlId) {
                MessageControlIdHandler handler =
                new MessageControlIdHandler();

                byte[] data =
                handler.getSerialisedMessageControlId(controlId);

                digestLong = digestToLong(data);
            }

            GetLiveTrackingStateByControlID action =
            new GetLiveTrackingStateByControlID(
                controlId,
                digestLong,
                databaseId,
                destinationName);

            TrackingState tracking =
            (TrackingState)
                DBManager.getInstance().executeDBAccess(action);

            // A live state wins, and the lately-sent query is skipped. It runs only when the live
            // query returns null.
            if (null != tracking) {
                return tracking;
            }

            GetLatelySentTrackingStateByControlID lateAction =
            new GetLatelySentTrackingStateByControlID(
                controlId,
                digestLong,
                databaseId,
                destinationName);

            return (TrackingState)
                DBManager.getInstance().executeDBAccess(lateAction);
        } catch (IOException ioe) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(controlId)
                    .append(unmaskString(""))
                    .toString(),
                ioe);
        } catch (DBExecutionException dbee) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(controlId)
                    .append(unmaskString(""))
                    .toString(),
                dbee);
        } catch (DBClosedException dbce) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(controlId)
                    .append(unmaskString(""))
                    .toString(),
                dbce);
        }
    }

    /**
     * Finds a state by tracking id with the same live-then-lately-sent order as the control-id
     * search. No serialisation happens here, so only database failures need wrapping.
     */
    public TrackingState getTrackingState(long trackingId)
        throws TrackingPersistenceException,
               InterruptedException {
        try {
            GetLiveTrackingState action =
            new GetLiveTrackingState(trackingId, destinationName);

            TrackingState tracking =
            (TrackingState)
                DBManager.getInstance().executeDBAccess(action);

            if (null != tracking) {
                return tracking;
            }

            GetLatelySentTrackingState lateAction =
            new GetLatelySentTrackingState(
                trackingId,
                destinationName);

            return (TrackingState)
                DBManager.getInstance().executeDBAccess(lateAction);
        } catch(DBExecutionException dbee) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(trackingId)
                    .append(unmaskString(""))
                    .toString(),
                dbee);
        } catch(DBClosedException dbce) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(trackingId)
                    .append(unmaskString(""))
                    .toString(),
                dbce);
        }
    }

    /**
     * Saves a changed state. The state's code chooses both the serialiser for the state blob and
     * the update action that writes it.
     */
    public void updateState(TrackingState tracking)
        throws TrackingPersistenceException,
               InterruptedException {
        long trackingId = tracking.getTrackingId();

        // Computed before the try block. An unsupported state type therefore throws
        // IllegalArgumentException directly, and no database action runs.
        int stateCode = getStateCode(tracking);

        try {
            UpdateTrackingState action;

            // The casts are valid because getStateCode returns SENT_STATE only for a SentState
            // that matches none of its subclasses checked earlier.
            if (SENT_STATE == stateCode) {
                int sendCount =
                ((SentState)tracking).getTotalSendCount();

                long sendTime =
                ((SentState)tracking).getSentTime();

                SentStateDataHandler dataHandler =
                new SentStateDataHandler();

                byte[] stateData =
                dataHandler.getSerialisedStateData(tracking);

                // Only plain sent states use the wider update. It also writes the total send
                // count, the send time and the database id besides the code and blob.
                action =
                new UpdateSentTrackingState(
                    trackingId,
                    stateCode,
                    databaseId,
                    sendCount,
                    sendTime,
                    stateData);
            } else if (RESEND_ORDERED_STATE == stateCode) {
                ResendOrderedStateDataHandler dataHandler =
                new ResendOrderedStateDataHandler();

                byte[] stateData =
                dataHandler.getSerialisedStateData(tracking);

                action =
                new UpdateTrackingState(
                    trackingId,
                    stateCode,
                    stateData);
            } else if (RESEND_DELAYED_STATE == stateCode) {
                ResendDelayedStateDataHandler dataHandler =
                new ResendDelayedStateDataHandler();

                byte[] stateData =
                dataHandler.getSerialisedStateData(tracking);

                action =
                new UpdateTrackingState(
                    trackingId,
                    stateCode,
                    stateData);
            } else if (SUCCESS_STATE == stateCode) {
                SuccessStateDataHandler dataHandler =
                new SuccessStateDataHandler();

                byte[] stateData =
                dataHandler.getSerialisedStateData(tracking);

                action =
                new UpdateTrackingState(
                    trackingId,
                    stateCode,
                    stateData);
            } else if (
                FAILED_STATE == stateCode
                || TIMEOUT_FAILED_STATE == stateCode
                || UNSOLICITED_RESPONSE_STATE == stateCode) {
                SentStateDataHandler dataHandler =
                new SentStateDataHandler();

                byte[] stateData =
                dataHandler.getSerialisedStateData(tracking);

                action =
                new UpdateTrackingState(
                    trackingId,
                    stateCode,
                    stateData);
            } else {
                DefaultStateDataHandler dataHandler =
                new DefaultStateDataHandler();

                byte[] stateData =
                dataHandler.getSerialisedStateData(tracking);

                action =
                new UpdateTrackingState(
                    trackingId,
                    stateCode,
                    stateData);
            }

            // The action's return value is ignored. Success is assumed unless an exception is
            // thrown.
            DBManager.getInstance().executeDBAccess(action);
        } catch (IOException ioe) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(trackingId)
                    .append(unmaskString(""))
                    .toString(),
                ioe);
        } catch(DBExecutionException dbee) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(trackingId)
                    .append(unmaskString(""))
                    .toString(),
                dbee);
        } catch(DBClosedException dbce) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(trackingId)
                    .append(unmaskString(""))
                    .toString(),
                dbce);
        }
    }

    /**
     * Deletes every tracking id in the list with one database action, not one action per id.
     */
    public void removeState(List trackingIdList)
        throws TrackingPersistenceException,
               InterruptedException {
        try {
            DeleteMessageTrack action =
            new DeleteMessageTrack(trackingIdList);

            DBManager.getInstance().executeDBAccess(action);
        } catch(DBClosedException dbce) {
            throw new TrackingPersistenceException(
                unmaskString(""),
                dbce);
        } catch(DBExecutionException dbee) {
            throw new TrackingPersistenceException(
                unmaskString(""),
                dbee);
        }
    }

    /**
     * Writes one audit row for an event. Response events get an extra acknowledgement-type column,
     * and every other event goes through the generic insert.
     */
    public void registerAuditEvent(TrackingAuditEvent event)
        throws TrackingPersistenceException,
               InterruptedException {
        // Resolved before the try block. An unknown event class throws IllegalArgumentException
        // and nothing is written.
        int eventCode = getEventCode(event);

        try {
            // Handled first and ended with an early return, so a response event is never also
            // written by the generic insert below.
            if (event instanceof ResponseAuditEvent) {
                String ackName =
                ((ResponseAuditEvent)event).getAcknowledgement().getName();

                int ackType;

                // Matching is done by comparing acknowledgement names as strings against the known
                // types. For example, a name equal to NACK's name gives code 1.
                if (AcknowledgementType.ACK.getName()
                    .equals(ackName)) {
                    ackType = ACK_RESPONSE_TYPE;
                } else if (AcknowledgementType.NACK.getName()
                    .equals(ackName)) {
                    ackType = NACK_RESPONSE_TYPE;
                } else if (AcknowledgementType.UNKNOWN.getName()
                    .equals(ackName)) {
                    ackType = UNKNOWN_RESPONSE_TYPE;
                } else if (AcknowledgementType.ERROR.getName()
                    .equals(ackName)) {
                    ackType = ERROR_RESPONSE_TYPE;
                } else {
                    throw new IllegalArgumentException(
                        new StringBuffer()
                            .append(unmaskString(""))
                            .append(ackName)
                            .append(unmaskString(""))
                            .toString());
                }

                AddResponseAuditEvent action =
                new AddResponseAuditEvent(
                    idProvider.getNextTrackingEventID(),
                    event.getTrackingId(),
                    eventCode,
                    ackType,
                    event);

                DBManager.getInstance().executeDBAccess(action);

                return;
            }

            // Each event gets a fresh event id from the shared provider, together with the
            // tracking id and the numeric event code.
            AddTrackingAuditEvent action =
            new AddTrackingAuditEvent(
                idProvider.getNextTrackingEventID(),
                event.getTrackingId(),
                eventCode,
                event);

            DBManager.getInstance().executeDBAccess(action);
        } catch (DBExecutionException dbee) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(event.getTrackingId())
                    .append(unmaskString(""))
                    .toString(),
                dbee);
        } catch(DBClosedException dbce) {
            throw new TrackingPersistenceException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(event.getTrackingId())
                    .append(unmaskString(""))
                    .toString(),
                dbce);
        }
    }

    // Folds the first eight bytes of the digest into a long.
    private long digestToLong(byte[] data) {
        // The digest output must be at least eight bytes long, or the loop index goes out of
        // bounds.
        try {
            byte[] digestData = digest.digest(data);

            long digestLong = 0L;

            // On each of the eight steps, the running value is shifted left eight bits, and the
            // current byte times 255, widened to long, is ORed in.
            for (int i = 0; i < 8; i++) {
                digestLong <<= 8;
                digestLong |= (0L + digestData[i] * 255L);
            }

            return digestLong;
        } finally {
            // Runs even if hashing throws, so the shared digest always starts the next call empty.
            digest.reset();
        }
    }

    /**
     * Integer state codes stored in the database and chosen by getStateCode. RESEND_DELAYED_STATE
     * was given the last value, 7, even though it sits between other codes in the checks.
     */
    public static final int REGISTERED_STATE = 0;
    public static final int SENT_STATE = 1;
    public static final int RESEND_ORDERED_STATE = 2;
    public static final int SUCCESS_STATE = 3;
    public static final int FAILED_STATE = 4;
    public static final int TIMEOUT_FAILED_STATE = 5;
    public static final int UNSOLICITED_RESPONSE_STATE = 6;
    public static final int RESEND_DELAYED_STATE = 7;

    /**
     * Audit event codes are grouped by hundreds: 2xx for normal progress, 3xx for irregular
     * responses, 400 for timeout and 500 for completion.
     */
    public static final int MESSAGE_REGISTERED_EVENT = 200;
    public static final int SENT_MESSAGE_EVENT = 201;
    public static final int RESPONSE_RECEIVED_EVENT = 202;

    public static final int DUPLICATE_REGISTERED_EVENT = 301;
    public static final int DUPLICATE_RESPONSE_EVENT = 302;
    public static final int LATE_RESPONSE_EVENT = 303;
    public static final int UNSOLICITED_RESPONSE_EVENT = 304;

    public static final int TIMEOUT_EVENT = 400;
    public static final int TRACKING_COMPLETED_EVENT = 500;

    /**
     * Acknowledgement codes stored with response events. UNKNOWN_RESPONSE_TYPE is the upper bound
     * that validAckType checks.
     */
    public static final int ACK_RESPONSE_TYPE = 0;
    public static final int NACK_RESPONSE_TYPE = 1;
    public static final int ERROR_RESPONSE_TYPE = 2;

    public static final int UNKNOWN_RESPONSE_TYPE = 3;

    /**
     * Accepts the closed range 0 to UNKNOWN_RESPONSE_TYPE. For example, 3 passes while 4 and -1
     * fail. Adding a new type above 3 needs this bound to move.
     */
    public static boolean validAckType(int ackType) {
        return 0 <= ackType
               && UNKNOWN_RESPONSE_TYPE >= ackType;
    }

    /**
     * Maps a state object to its stored code through nested instanceof checks. Anything that is
     * not a RegisteredState is rejected.
     */
    public static int getStateCode(TrackingState tracked) {
        int stateCode;

        if (tracked instanceof RegisteredState) {
            // SentState and its variants are tested only inside the RegisteredState branch. A
            // state must pass both checks before any sent-family code can be chosen.
            if (tracked instanceof SentState) {
                if (tracked instanceof ResendOrderedState) {
                    stateCode = RESEND_ORDERED_STATE;
                } else if (
                    tracked instanceof ResendDelayedState) {
                    stateCode = RESEND_DELAYED_STATE;
                } else if (tracked instanceof SuccessState) {
                    stateCode = SUCCESS_STATE;
                } else if (tracked instanceof FailedState) {
                    // The failure reason picks the code: 0 gives TIMEOUT_FAILED_STATE (5), 2 gives
                    // UNSOLICITED_RESPONSE_STATE (6), and any other value, such as 1, gives
                    // FAILED_STATE (4).
                    int reason =
                    ((FailedState)tracked).getReason();

                    if (0 == reason) {
                        stateCode = TIMEOUT_FAILED_STATE;
                    } else if (2 == reason) {
                        stateCode = UNSOLICITED_RESPONSE_STATE;
                    } else {
                        stateCode = FAILED_STATE;
                    }
                } else {
                    stateCode = SENT_STATE;
                }
            } else {
                stateCode = REGISTERED_STATE;
            }
        } else {
            // Calls tracked.toString() to build the message. A null argument fails on the first
            // instanceof check and reaches this branch, where that call throws
            // NullPointerException.
            throw new IllegalArgumentException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(tracked.toString())
                    .append("")
                    .toString());
        }

        return stateCode;
    }

    /**
     * The checks run in order and the first match wins. A class that extends an earlier-listed
     * event type receives that earlier code.
     */
    public static int getEventCode(
    TrackingAuditEvent event) {
        int eventCode;

        if (event instanceof RegisteredAuditEvent) {
            eventCode = MESSAGE_REGISTERED_EVENT;
        } else if (event instanceof SentAuditEvent) {
            eventCode = SENT_MESSAGE_EVENT;
        } else if (event instanceof ResponseAuditEvent) {
            eventCode = RESPONSE_RECEIVED_EVENT;
        } else if (event instanceof LateResponseAuditEvent) {
            eventCode = LATE_RESPONSE_EVENT;
        } else if (event instanceof DuplicateResponseAuditEvent) {
            eventCode = DUPLICATE_RESPONSE_EVENT;
        } else if (event instanceof TimeoutAuditEvent) {
            eventCode = TIMEOUT_EVENT;
        } else if (
        event instanceof UnsolicitedResponseAuditEvent) {
            eventCode = UNSOLICITED_RESPONSE_EVENT;
        } else if (event instanceof CompletedAuditEvent) {
            eventCode = TRACKING_COMPLETED_EVENT;
        } else {
            // Unknown event types are rejected here. updateState and registerAuditEvent both call
            // these helpers outside their try blocks, so the exception reaches their callers
            // unwrapped.
            throw new IllegalArgumentException(
                new StringBuffer()
                    .append(unmaskString(""))
                    .append(event.toString())
                    .append("")
                    .toString());
        }

        return eventCode;
    }

    /**
     * Returns a string whose characters are each XORed with a key chosen by position. Applying it
     * twice to the same text gives back the input.
     */
    private static String unmaskString(String original) {
        // Needed because the do-while below would read index 0 of an empty array before testing
        // the length.
        if (original.length() == 0) return original;
        char[] value = original.toCharArray();

        int length = value.length;

        int i = 0;

        do {
            int key;

            // The key repeats every five positions. For example, index 7 gives 7 % 5 = 2 and key
            // 81, and index 10 goes back to key 25.
            if ((i % 5) == 0) {
                key = 25;
            } else if ((i % 5) == 1) {
                key = 54;
            } else if ((i % 5) == 2) {
                key = 81;
            } else if ((i % 5) == 3) {
                key = 62;
            } else {
                key = 110;
            }

            // The XOR keeps the result within the char range, and it changes only the copied
            // array, never the original string.
            value[i] ^= key;

            i++;
        } while (i < length);

        return new String(value);
    }
}
