/*
 * Turns a database row into a TrackingState. The ResultSet overload reads the row's columns and
 * picks a state data handler by state type. The handler parses the binary state data into a
 * TrackingStateParamInfo, and any parsing failure is rethrown as SQLException. The field overload
 * then derives the timestamp and resend counters and switches on the state type to call the
 * matching StateFactory method. Every state except the registered one gets the source name fixed
 * at construction, and an unhandled state type yields null.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.exception.DBException;
import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.persistence.DatabaseMessageTrackingPersistence;
import com.welsavel.rhapsody.messagetracking.states.StateFactory;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TrackingStateBuilder {
    /**
     * Each builder has its own factory, and every state built here comes from it.
     */
    private final StateFactory stateFactory = new StateFactory();
    /**
     * Passed to every factory call except createRegisteredState.
     */
    private final String sourceName;

    public TrackingStateBuilder(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * sdpi must not be null, because its control ID is read first, before any check on the state
     * type.
     */
    public TrackingState createTrackingState(long trackingId, long messageId, String routeId, String messageName, int stateType, int totalSendCount, Timestamp time, TrackingStateParamInfo sdpi) {
        MessageControlId messageControlId = sdpi.getMessageControlId();
        int timeoutResendCount = 0;
        int responseCodeResendCount = 0;
        // -1 marks a missing sent time. A null Timestamp leaves it at -1; a present one gives its
        // milliseconds since the epoch.
        long timestamp = -1L;
        if (time != null) {
            timestamp = time.getTime();
        }
        // Only sent-type param info carries resend counters; for any other info both stay 0. With
        // assertions enabled, the assert checks that the state type is then 0.
        if (sdpi instanceof SentStateParamInfo) {
            timeoutResendCount = ((SentStateParamInfo)sdpi).getTimeoutResendCount();
            responseCodeResendCount = ((SentStateParamInfo)sdpi).getResponseCodeResendCount();
        } else {
            assert (stateType == 0);
        }
        TrackedInfo ti = new TrackedInfo(this, messageControlId, messageName);
        // Cases 3, 2 and 7 cast sdpi to the success, resend-ordered and resend-delayed param info
        // types. If the handler that parsed the data returned another type, the cast throws
        // ClassCastException.
        switch (stateType) {
            case 0: {
                return this.stateFactory.createRegisteredState(ti, routeId, trackingId);
            }
            case 3: {
                long responseMessageId = ((SuccessStateParamInfo)sdpi).getResponseMessageId();
                ResponseMessageInfo responseMessageInfo = ((SuccessStateParamInfo)sdpi).getResponseMessageInfo();
                return this.stateFactory.createSuccessState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount, responseMessageId, responseMessageInfo);
            }
            // State types 5, 4 and 6 all build a failed state and differ only in the last
            // argument, which is 0, 1 and 2 respectively.
            case 5: {
                return this.stateFactory.createFailedState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount, 0);
            }
            case 1: {
                return this.stateFactory.createSentState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount);
            }
            case 2: {
                int reason = ((ResendOrderedStateParamInfo)sdpi).getReason();
                return this.stateFactory.createResendOrderedState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount, reason);
            }
            case 4: {
                return this.stateFactory.createFailedState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount, 1);
            }
            case 7: {
                long delayStarted = ((ResendDelayedStateParamInfo)sdpi).getDelayStarted();
                return this.stateFactory.createResendDelayedState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount, delayStarted);
            }
            case 6: {
                return this.stateFactory.createFailedState(ti, routeId, trackingId, this.sourceName, messageId, timestamp, totalSendCount, timeoutResendCount, responseCodeResendCount, 2);
            }
        }
        // Any state type without a case, such as 8, falls through to here and returns null.
        return null;
    }

    public TrackingState createTrackingState(long trackingId, ResultSet rs) throws SQLException {
        // Each value is fetched by column label, so every select statement that feeds this builder
        // must return all of these columns.
        long messageId = rs.getLong(decode(""));
        String routeId = rs.getString(decode(""));
        String messageName = rs.getString(decode(""));
        int stateType = rs.getInt(decode(""));
        int totalSendCount = rs.getInt(decode(""));
        Timestamp sentTime = rs.getTimestamp(decode(""));
        // The layout of these bytes depends on the state type, so the handler chosen below must
        // match the one that wrote them.
        byte[] stateData = rs.getBytes(decode(""));
        TrackingStateParamInfo sdpi = null;
        try {
            // Resend-ordered, resend-delayed and success states each have their own handler. Four
            // state types share the sent-state layout, and any other type is parsed with the
            // default layout.
            if (stateType == DatabaseMessageTrackingPersistence.RESEND_ORDERED_STATE) {
                ResendOrderedStateDataHandler serialiser = new ResendOrderedStateDataHandler();
                sdpi = serialiser.getStateDataParamInfo(stateData);
            } else if (stateType == DatabaseMessageTrackingPersistence.RESEND_DELAYED_STATE) {
                ResendDelayedStateDataHandler serialiser = new ResendDelayedStateDataHandler();
                sdpi = serialiser.getStateDataParamInfo(stateData);
            } else if (stateType == DatabaseMessageTrackingPersistence.SUCCESS_STATE) {
                SuccessStateDataHandler serialiser = new SuccessStateDataHandler();
                sdpi = serialiser.getStateDataParamInfo(stateData);
            } else if (stateType == DatabaseMessageTrackingPersistence.SENT_STATE || stateType == DatabaseMessageTrackingPersistence.FAILED_STATE
                    || stateType == DatabaseMessageTrackingPersistence.TIMEOUT_FAILED_STATE || stateType == DatabaseMessageTrackingPersistence.UNSOLICITED_RESPONSE_STATE) {
                SentStateDataHandler serialiser = new SentStateDataHandler();
                sdpi = serialiser.getStateDataParamInfo(stateData);
            } else {
                DefaultStateDataHandler serialiser = new DefaultStateDataHandler();
                sdpi = serialiser.getStateDataParamInfo(stateData);
            }
        }
        catch (IOException iOException) {
            // Checked parsing failures become SQLException, so callers of execute handle only SQL
            // errors. The original exception survives only as message text, not as the cause.
            throw new SQLException(decode("") + iOException.getMessage());
        }
        catch (DBException dBException) {
            throw new SQLException(decode("") + dBException.getMessage());
        }
        catch (InterruptedException interruptedException) {
            throw new SQLException(decode("") + interruptedException.getMessage());
        }
        // sentTime may be null here; the field overload turns that into a timestamp of -1.
        return this.createTrackingState(trackingId, messageId, routeId, messageName, stateType, totalSendCount, sentTime, sdpi);
    }

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
