/*
 * Arms a response timeout for a tracked state. perform creates a ResponseTimeoutHandler tied to
 * this action and the context. When timeoutMillis is zero or negative, it runs the handler right
 * away on the calling thread; otherwise it registers the handler under the state's tracking ID for
 * timeoutMillis. The static getState and getAction accessors give same-package code the state and
 * the action passed to the constructor. Any throwable from the body is rethrown unchanged through
 * sneakyThrow.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingResponseTimeoutListener;
import com.welsavel.rhapsody.messagetracking.TrackingResponseTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingState;

/**
 * SetTimeoutAction is a concrete implementation of the Tracking Action. It registers a response timeout
 * listener for the tracked state, or fires it at once when the timeout is not positive.
 */
public class SetTimeoutAction implements TrackingAction
{

    /**
     * Action supplied by the caller; perform never runs it, and it is only handed out by
     * getAction.
     */
    private final TrackingAction action;
    private final TrackingState state;
    /**
     * A zero or negative value means the handler fires immediately instead of being registered.
     */
    private final long timeoutMillis;



    /**
     * The constructor of the SetTimeoutAction
     */
    public SetTimeoutAction(final TrackingState state, final TrackingAction action, final long timeoutMillis)
    {
        this.state = state;
        this.action = action;
        this.timeoutMillis = timeoutMillis;
    }



    /**
     * The perform method carries out the timeout registration and notification
     */
    public void perform(final TrackingActionContext context) throws TrackingActionFailedException
    {
        try
        {
            final TrackingResponseTimeoutListenerRegistrar listenerRegistrar = context
                    .getTrackingResponseTimeoutListenerRegistrar();
            final TrackingResponseTimeoutListener timeoutListener = new ResponseTimeoutHandler(this, context);
            if (this.timeoutMillis <= 0L)
            {
                try
                {
                    // An InterruptedException is wrapped first and then leaves through the outer
                    // catch as a TrackingActionFailedException.
                    timeoutListener.onTimeoutOccured();
                }
                catch (InterruptedException e)
                {
                    throw new TrackingActionFailedException(decryptString(""), e);
                }
            }
            else
            {
                // Example: a timeoutMillis of 30000 registers the handler to fire after 30000 ms
                // against the state's tracking ID.
                listenerRegistrar.registerTrackingResponseTimeoutListener(timeoutListener, this.state.getTrackingId(),
                                                                          this.timeoutMillis);
            }
        }
        catch (Throwable undeclared)
        {
            // Rethrows checked exceptions that perform does not declare.
            throw sneakyThrow(undeclared);
        }
    }

    
    /**
     * Static package-level accessor for the state given to the constructor.
     */
    static TrackingState getState(final SetTimeoutAction action) {
        return action.state;
    }

    
    /**
     * Static package-level accessor for the action given to the constructor.
     */
    static TrackingAction getAction(final SetTimeoutAction action) {
        return action.action;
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
            charArray[i] = (char)(((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 112 : 59) : 32) : 127) : 86) ^ charArray[i]);
            ++i;
            if (length != 0) {
                checkEnd = 1;
            }
        }
    }

    /**
     * T is erased at runtime, so the cast does nothing and the throwable is thrown as it is. The
     * RuntimeException return type only lets the caller write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
