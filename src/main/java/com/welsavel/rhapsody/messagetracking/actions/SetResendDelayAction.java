/*
 * Schedules a resend delay for a sent message. A non-positive delay runs a new
 * ResendDelayTimeoutHandler at once on the calling thread. A positive delay registers that handler
 * under the state's tracking ID. Unless the state is already a ResendDelayedState, it also stores
 * a ResendDelayedState stamped with the current time while holding the update lock for that
 * tracking ID. currentState starts as the given state and moves to the new ResendDelayedState only
 * after the update succeeds; getCurrentState exposes it to code in the same package.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingResendDelayTimeoutListener;
import com.welsavel.rhapsody.messagetracking.TrackingResendDelayTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdateSynchronizer;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdater;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

public class SetResendDelayAction implements TrackingAction
{

    private final long delayMillis;
    /**
     * Not final, because perform replaces it once the ResendDelayedState has been stored.
     */
    private SentState currentState;
    private final SentState state;


    public SetResendDelayAction(final SentState state, final long delayMillis)
    {
        this.state = state;
        this.delayMillis = delayMillis;
        this.currentState = state;
    }



    public void perform(final TrackingActionContext context) throws TrackingActionFailedException, InterruptedException
    {
        final TrackingResendDelayTimeoutListenerRegistrar listenerRegistrar = context
                .getTrackingResendDelayTimeoutListenerRegistrar();
        final TrackingResendDelayTimeoutListener timeoutListener = new ResendDelayTimeoutHandler(this, context);
        // Example: a delay of 0 or -5 runs the handler immediately and skips both the registration
        // and the state update; a delay of 5000 registers it for 5000 ms.
        if (this.delayMillis <= 0L)
        {
            try
            {
                timeoutListener.onTimeoutOccured();
            }
            catch (InterruptedException e)
            {
                throw new TrackingActionFailedException(decryptString(""), e);
            }
        }
        else
        {
            // Registration happens before the state update, so the listener is already registered
            // even if the update below fails.
            listenerRegistrar.registerTrackingResendDelayTimeoutListener(timeoutListener, this.state.getTrackingId(),
                                                                         this.delayMillis);
            // An already delayed state is not wrapped again, and currentState then stays the state
            // given to the constructor.
            if (!(this.state instanceof ResendDelayedState))
            {
                final TrackingStateUpdateSynchronizer updateSynchronizer = context.getTrackingStateUpdateSynchronizer();
                final Object updateLock = updateSynchronizer.getUpdateStateLock(this.state.getTrackingId());
                // Stamped with the wall-clock time at this point, which is after the listener was
                // registered.
                final ResendDelayedState resendDelayedState = new ResendDelayedState(this.state,
                                                                                     System.currentTimeMillis());
                try
                {
                    final TrackingStateUpdater updater = context.getTrackingStateUpdater();
                    updater.updateState(resendDelayedState);
                    // Assigned only after updateState returns, so on a persistence failure
                    // currentState keeps its earlier value.
                    this.currentState = resendDelayedState;
                }
                catch (TrackingPersistenceException e2)
                {
                    throw new TrackingActionFailedException(decryptString(""), e2);
                }
                finally
                {
                    // Released in finally, so the lock is freed whether the update succeeds or
                    // throws.
                    updateSynchronizer.releaseUpdateStateLock(updateLock);
                }
            }
        }
    }

    
    /**
     * Static package-level accessor that returns the given state until perform has stored a
     * ResendDelayedState.
     */
    static SentState getCurrentState(final SetResendDelayAction action) {
        return action.currentState;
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
            charArray[i] = (char)(((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 22 : 94) : 59) : 11) : 31) ^ charArray[i]);
            ++i;
            if (length != 0) {
                checkEnd = 1;
            }
        }
    }
}
