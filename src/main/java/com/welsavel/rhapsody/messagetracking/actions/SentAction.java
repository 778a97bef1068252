/*
 * Moves a tracked message from its registered state to a sent state. perform reads the
 * communication point ID, connection ID, message ID and output timestamp from the SentEvent. It
 * builds a SentState from the registered state and those values and hands it to the context's
 * TrackingStateUpdater. A persistence failure is rethrown as TrackingActionFailedException with
 * the cause kept.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdater;
import com.welsavel.rhapsody.messagetracking.events.SentEvent;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.states.RegisteredState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

public class SentAction implements TrackingAction
{


    /**
     * Prior state that the new SentState is built from.
     */
    private final RegisteredState registeredState;
    /**
     * Source of the connection IDs and of the message whose ID and output timestamp are recorded.
     */
    private final SentEvent event;




    public SentAction(final RegisteredState registeredState, final SentEvent event)
    {
        this.registeredState = registeredState;
        this.event = event;
    }



    public void perform(final TrackingActionContext context) throws TrackingActionFailedException, InterruptedException
    {
        final TrackingStateUpdater updater = context.getTrackingStateUpdater();
        final String commPointId = this.event.getCommunicationPointId();
        final String connectionId = this.event.getConnectionId();
        final long messageID = this.event.getMessage().getMessageID();
        // The message's output timestamp serves as the send time in milliseconds; no clock is read
        // here.
        final long sendTimeMillis = this.event.getMessage().getOutputTimestamp();
        try
        {
            final SentState sentState = new SentState(this.registeredState, commPointId, connectionId, messageID,
                                                      sendTimeMillis);
            // Only TrackingPersistenceException is caught; any other exception the updater throws
            // is not wrapped here.
            updater.updateState(sentState);
        }
        catch (TrackingPersistenceException e)
        {
            throw new TrackingActionFailedException(decryptString(""), e);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decryptString(final String s) {
        if (s.length() == 0) return s;
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int checkEnd = (length <= 1) ? 0 : 1;
        int i = 0;
        while (true) {
            while (checkEnd != 0) {
                if (i >= length) {
                    return new String(charArray);
                }
                checkEnd = 0;
            }
            // XOR with five constants cycled by index modulo 5; running the transform twice gives
            // back the input.
            charArray[i] = (char)(((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 99 : 18) : 23) : 70) : 89) ^ charArray[i]);
            ++i;
            if (length != 0) {
                checkEnd = 1;
            }
        }
    }
}
