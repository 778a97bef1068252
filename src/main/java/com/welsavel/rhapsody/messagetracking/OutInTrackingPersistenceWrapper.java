package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.ResendOrderedState;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;
import com.welsavel.rhapsody.persistence.Message;

import java.util.List;

/**
 * Wraps the {@link TrackingPersistence TrackingPersistence} used by an out-in tracking controller,
 * in order to detect completion states and register tracked messages for
 * response matching.
 */
class OutInTrackingPersistenceWrapper
        implements TrackingPersistence {

    private final TrackingPersistence delegate;

    private final OutInMessageTrackingController controller;

    /**
     * Creates a wrapper to be used by an out-in tracking controller.
     *
     * @param controller the controller to which this persistence wrapper
     * belongs
     * @param delegate the persistence to wrap
     */
    public OutInTrackingPersistenceWrapper(
            OutInMessageTrackingController controller,
            TrackingPersistence delegate) {
        this.controller = controller;
        this.delegate = delegate;
    }

    public TrackingState getTrackingState(
            TrackedMessageInfo messageInfo) throws
            TrackingPersistenceException,InterruptedException {
        return delegate.getTrackingState(messageInfo);
    }

    public TrackingState getTrackingState(
            ResponseMessageInfo messageInfo) throws
            TrackingPersistenceException,InterruptedException {
        return delegate.getTrackingState(messageInfo);
    }

    public TrackingState getTrackingState(
            long trackingId) throws TrackingPersistenceException,
            InterruptedException {
        return delegate.getTrackingState(trackingId);
    }

    public TrackingState registerMessage(Message message,
            TrackedMessageInfo messageInfo) throws
            TrackingPersistenceException,InterruptedException {
        return delegate.registerMessage(message, messageInfo);
    }

    /**
     * Updates the state of a tracked message in the wrapped persistence. Unless
     * the message is being resent, the response handler must be available.
     * Completion states are reported to the response synchroniser, and every
     * state except a rejected failure is registered for response matching.
     *
     * @param trackingState the state to set
     * @throws TrackingPersistenceException if the state update failed or no
     * response handler is available
     * @throws InterruptedException if interrupted
     * @see com.welsavel.rhapsody.messagetracking.TrackingPersistence#updateState(com.welsavel.rhapsody.messagetracking.TrackingState)
     */
    public void updateState(TrackingState trackingState) throws
            TrackingPersistenceException,InterruptedException {
        // Update tracking state in data store.
        delegate.updateState(trackingState);

        // Determine if the message is being resent.
        boolean resending = trackingState instanceof ResendDelayedState;
        if (!resending && trackingState instanceof ResendOrderedState) {
            ResendOrderedState resendOrderedState =
                    (ResendOrderedState)trackingState;
            if (resendOrderedState.getReason() == 1) {
                resending = true;
            }
        }

        // Unless resending, the response handler must be available.
        if (!resending && OutInMessageTrackingController.getResponseHandler(controller) == null) {
            throw new TrackingPersistenceException(decode(""));
        }

        // Handle completion (success or failure).
        if (isCompletionState(trackingState)) {
            OutInMessageTrackingController.getResponseService(controller).getResponseSynchroniser()
                    .onTrackingCompletionWithMatchedResponse(
                    trackingState.getOriginalMessageInformation().
                            getMessageControlId());
        }

        // Register for response matching unless rejected.
        if (!isRejectedFailure(trackingState)) {
            OutInMessageTrackingController.registerForResponseMatching(controller, trackingState);
        }
    }

    public void registerAuditEvent(TrackingAuditEvent osEvent) throws
            TrackingPersistenceException,InterruptedException {
        delegate.registerAuditEvent(osEvent);
    }

    public void removeState(List filter) throws
            TrackingPersistenceException,InterruptedException {
        delegate.removeState(filter);
    }

    private boolean isCompletionState(TrackingState trackingState) {
        // Final completion state (success, or failure with reason 0 or 1).
        boolean completionState = false;
        if (trackingState instanceof SuccessState) {
            completionState = true;
        } else if (trackingState instanceof FailedState) {
            FailedState failedState = (FailedState)trackingState;
            int reason = failedState.getReason();
            if (reason == 0 || reason == 1) {
                completionState = true;
            }
        }
        return completionState;
    }

    private boolean isRejectedFailure(TrackingState trackingState) {
        boolean rejectedFailure = false;
        if (trackingState instanceof FailedState) {
            FailedState failedState = (FailedState)trackingState;
            if (failedState.getReason() == 2) {
                rejectedFailure = true;
            }
        }
        return rejectedFailure;
    }

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 92 :
                            ((index % 5) == 1 ? 89 :
                            ((index % 5) == 2 ? 55 :
                            ((index % 5) == 3 ? 22 : 75)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

}
