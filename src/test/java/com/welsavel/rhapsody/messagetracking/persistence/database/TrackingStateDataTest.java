/*
 * Checks that a tracking state survives a save and reload. Its state data handler writes the state
 * to a byte array. TrackingStateBuilder then rebuilds it from row values and the parameter info
 * read back from those bytes, and the test expects the same kind of state with the same values.
 * The builder, factory and tracked message info are shared by both tests. The restore helper plays
 * the stored row and takes the state code from the test rather than working it out from the state.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.persistence.DatabaseMessageTrackingPersistence;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;
import com.welsavel.rhapsody.messagetracking.states.StateFactory;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

/**
 * A tracking state's data as the database persistence stores it, read back
 * the way tracking states are restored after a restart.
 */
public class TrackingStateDataTest
{
    /**
     * The builder gets "cp-out", the same string passed to every state the factory creates here.
     */
    private final TrackingStateBuilder builder = new TrackingStateBuilder("cp-out");
    private final StateFactory factory = new StateFactory();
    /**
     * The control id has the parts MSG00017 and ADT and the message name is ADT_A01. The resend
     * test checks that this control id comes back on the restored state.
     */
    private final TrackedInfo info = new TrackedInfo(builder,
            new MessageControlId(Arrays.asList(new String[] {"MSG00017", "ADT"})), "ADT_A01");

    /**
     * Serialises the state's data, then gives the builder the values a stored row would hold: ids,
     * route, message name, the given state code, send count and sent time as a Timestamp. It adds
     * the parameter info decoded from those same bytes. The tests rely on the state code to pick
     * the kind of state rebuilt and, for failures, its reason.
     */
    private TrackingState restore(SentState state, int stateCode, AbstractStateDataHandler handler) throws Exception
    {
        byte[] stateData = handler.getSerialisedStateData(state);
        return builder.createTrackingState(state.getTrackingId(), state.getMessageId(), state.getRouteId(),
                info.getMessageName(), stateCode,
                state.getTotalSendCount(), new Timestamp(state.getSentTime()),
                handler.getStateDataParamInfo(stateData));
    }

    @Test
    public void resendDelayedStateIsRestoredFromItsStateData() throws Exception
    {
        // After the ids come sent time 1000000, total, timeout and response code send counts 3, 2
        // and 1, and delay start 1005000. Each is asserted below against its getter.
        ResendDelayedState state = factory.createResendDelayedState(info, "route-1", 42L, "cp-out",
                7001L, 1000000L, 3, 2, 1, 1005000L);

        TrackingState restored = restore(state, DatabaseMessageTrackingPersistence.RESEND_DELAYED_STATE,
                new ResendDelayedStateDataHandler());

        assertTrue(restored instanceof ResendDelayedState);
        ResendDelayedState delayed = (ResendDelayedState) restored;
        assertEquals(42L, delayed.getTrackingId());
        assertEquals("route-1", delayed.getRouteId());
        assertEquals(7001L, delayed.getMessageId());
        assertEquals(1000000L, delayed.getSentTime());
        assertEquals(3, delayed.getTotalSendCount());
        assertEquals(2, delayed.getTimeoutResendCount());
        assertEquals(1, delayed.getResponseCodeResendCount());
        assertEquals(1005000L, delayed.getDelayStarted());
        assertEquals(info.getMessageControlId(), delayed.getOriginalMessageInformation().getMessageControlId());
    }

    @Test
    public void failedStateIsRestoredWithTheReasonItsStateCodeStands() throws Exception
    {
        // the state codes the database persistence stores for each failure reason
        int[] codes = {DatabaseMessageTrackingPersistence.TIMEOUT_FAILED_STATE,
                DatabaseMessageTrackingPersistence.FAILED_STATE,
                DatabaseMessageTrackingPersistence.UNSOLICITED_RESPONSE_STATE};
        // These are paired by index with codes, so TIMEOUT_FAILED_STATE must restore as
        // REASON_TIMED_OUT, and so on for the other two.
        int[] reasons = {FailedState.REASON_TIMED_OUT, FailedState.REASON_UNACCEPTABLE_RESPONSE,
                FailedState.REASON_UNSOLICITED_RESPONSE};
        for (int i = 0; i < reasons.length; i++)
        {
            FailedState state = factory.createFailedState(info, "route-1", 43L, "cp-out",
                    7002L, 2000000L, 1, 0, 0, reasons[i]);

            // Only the reason and its code change between iterations; the same plain sent-state
            // handler is used each time.
            TrackingState restored = restore(state, codes[i], new SentStateDataHandler());

            assertTrue(restored instanceof FailedState);
            assertEquals(reasons[i], ((FailedState) restored).getReason());
        }
    }
}
