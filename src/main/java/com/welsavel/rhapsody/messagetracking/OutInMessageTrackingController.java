/*
 * Tracks the one outbound message that an out-in communication point is waiting on, and hands the
 * real tracking work to an inner MessageTrackingController built around a wrapped persistence. The
 * expected order is registerMessage (or restoreMessageSent after a restart), then
 * registerMessageSent, then processResponse. Those calls fill trackingState, and processResponse
 * matches the response against it. processResponse then clears trackingState, unless an unmatched
 * response told it to keep waiting. The static accessors let OutInTrackingPersistenceWrapper reach
 * the inner controller and the communication strategy, and replace the awaited state.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInCommunicationStrategy;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.ResendOrderedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;
import com.welsavel.rhapsody.persistence.Message;

/**
 * Message tracking controller for out-in communication points. It holds the tracking state of the message
 * that is currently awaiting a response.
 */
public class OutInMessageTrackingController
    implements TrackingController
{
    /**
     * State of the message now awaiting a response; null means nothing is awaited. It is set by
     * the register and restore methods and by the wrapper through registerForResponseMatching, and
     * read and cleared by processResponse.
     */
    private TrackingState trackingState;

	private final TrackingScheme trackingScheme;
	private final MessageTrackingController messageTrackingController;
	private final TrackingPersistence trackingPersistence;
	private final TrackingResponseTimeoutListenerRegistrar responseTimeoutRegistrar;
	private final TrackingResendDelayTimeoutListenerRegistrar resendDelayRegistrar;
    private final OutInCommunicationStrategy communicationStrategy;

    public OutInMessageTrackingController(String communicationPointLabel,
                                          TrackingScheme trackingScheme,
                                          TrackingPersistence trackingPersistence,
                                          TrackingEventBroadcaster trackingEventBroadcaster,
                                          TrackingResponseTimeoutListenerRegistrar responseTrackingResponseTimeoutListenerRegistrar,
                                          TrackingResendDelayTimeoutListenerRegistrar resendDelayRegistrar,
                                          TrackedMessageResender trackedMessageResender,
                                          OutInCommunicationStrategy communicationStrategy)
    {
        // Wrap the tracking persistence for this controller.
        this.trackingPersistence = new OutInTrackingPersistenceWrapper(this, trackingPersistence);
        this.trackingScheme = trackingScheme;
        // The inner controller gets a no-op synchronizer tied to this controller, so state updates
        // go through no extra synchronisation step.
        NoOpStateUpdateSynchronizer stateUpdateSynchronizer = new NoOpStateUpdateSynchronizer(this);

		this.responseTimeoutRegistrar = responseTrackingResponseTimeoutListenerRegistrar;
		this.resendDelayRegistrar = resendDelayRegistrar;
        this.communicationStrategy = communicationStrategy;
		// The inner controller is given the wrapped persistence, not the raw one, so state writes
		// pass through OutInTrackingPersistenceWrapper, which can call back into this controller.
		this.messageTrackingController = new MessageTrackingController(trackingScheme, this.trackingPersistence, stateUpdateSynchronizer, trackingEventBroadcaster, responseTrackingResponseTimeoutListenerRegistrar, resendDelayRegistrar, trackedMessageResender);
	}

	public void registerMessage(Message message)
			throws MessageTrackingException, InterruptedException
    {
        // Cleared before delegating, so a message that comes back without a
        // RegisteredForMessageTrackingTag leaves no stale state from an earlier message.
        trackingState = null;

		messageTrackingController.registerMessage(message);

        // The tag, when present, carries the state the inner controller created during
        // registration.
        RegisteredForMessageTrackingTag messageTag = (RegisteredForMessageTrackingTag) message.getMessageTag(RegisteredForMessageTrackingTag.class);
        if (messageTag != null)
            trackingState = messageTag.getTrackingState();
	}

	public void registerMessageSent(long trackingId, Message message, String smeId)
			throws MessageTrackingException, InterruptedException
	{
		// A message with this tag and no state from registerMessage is treated as a resend, so its
		// state is loaded from persistence by the tag's tracking id.
		RegisteredForAutomaticResendTag messageTag = (RegisteredForAutomaticResendTag) message.getMessageTag(RegisteredForAutomaticResendTag.class);

        if (messageTag != null && trackingState == null)
        {
            TrackingState state = trackingPersistence.getTrackingState(messageTag.getTrackingId());

            assert state != null;
            assert state.getTrackingId() == trackingId;

            // Asserts only run when assertions are enabled, so the same checks are repeated here
            // and throw instead.
            if (state == null || state.getTrackingId() != trackingId)
                throw new MessageTrackingException(decode(""));
            else if (state instanceof ResendDelayedState)
            {
                // A delayed resend is advanced to a resend-ordered state with count 1 and
                // persisted before the send is recorded.
                ResendOrderedState resendOrderedState = new ResendOrderedState((SentState) state, 1);

                trackingPersistence.updateState(resendOrderedState);

                trackingState = resendOrderedState;
                if (MessageTrackingException.ignoreTracking)
                    trackingState = state;
            }
            else
                trackingState = state;
        }

        assert trackingState != null;

        // The send reaches the inner controller only when a state is awaited; otherwise the call
        // fails with an exception.
        if (trackingState != null)
            messageTrackingController.registerMessageSent(trackingId, message, smeId);
        else
            throw new MessageTrackingException(decode(""));
	}
	
	public void restoreMessageSent(long trackingId, Message message, String smeId)
			throws MessageTrackingException, InterruptedException
	{
		// Rebuilds the awaited state from persistence by tracking id. A missing state or one that
		// is not a SentState throws, and the exception text includes the id and, for the wrong
		// type, the actual class name.
		TrackingState state = trackingPersistence.getTrackingState(trackingId);
		
		if (state == null)
		{
			throw new MessageTrackingException(decode("") + trackingId);
		}

		if (!(state instanceof SentState))
		{
			throw new MessageTrackingException(decode("") + trackingId + decode("") + state.getClass().getName());
		}

        // Resend-ordered and resend-delayed states return without setting trackingState, so no
        // response is awaited for them after a restore.
        if (state instanceof ResendOrderedState || state instanceof ResendDelayedState)
            return;
		
		trackingState = state;
		messageTrackingController.restoreMessageSent(trackingId, message, smeId);
	}
	
	/**
	 * Processes a response message, matching it against the tracking state of the message awaiting a response.
	 *
	 * @param responseMessage The response message.
	 */
	public void processResponse(Message responseMessage)
            throws MessageTrackingException, InterruptedException
    {
        // Set to true when the response synchroniser asks to keep waiting after an unmatched
        // response; the finally block then keeps trackingState.
        boolean raiseTimeoutListener = false;

        if (responseMessage == null)
            throw new NullPointerException(decode(""));

        // Works on a local copy, so the branches below all judge the same state even though the
        // field is cleared at the end.
        TrackingState activeTrackingState = trackingState;
        try
        {
            // Get the response message information
            ResponseMessageInfo responseMessageInfo = trackingScheme.getResponseMessageInfo(responseMessage);

            // Have found a response message?
            TrackingState foundTrackingState = null;
            TrackedMessageInfo foundTrackedMessageInfo = null;
            boolean isResponseMessage = false;

            if (responseMessageInfo != null)
            {
                // Work out the tracking state relevant to the response message
                if (activeTrackingState != null)
                {
                    TrackedMessageInfo originalMessageInfo = activeTrackingState.getOriginalMessageInformation();

                    assert originalMessageInfo != null;

                    if (originalMessageInfo != null)
                    {
                        MessageControlId responseMessageControlId = responseMessageInfo.getMessageControlId();
                        MessageControlId trackedMessageControlId = originalMessageInfo.getMessageControlId();

                        // Matches when neither side has a control id (the response id is null and
                        // the tracked id is null or has null parts), or when the two ids are
                        // equal. Example: a null response id against a tracked id whose parts are
                        // null counts as a match.
                        if ((responseMessageControlId == null && (trackedMessageControlId == null || trackedMessageControlId.getParts() == null) ||
                            responseMessageControlId != null && responseMessageControlId.equals(trackedMessageControlId))
                            && !MessageTrackingException.ignoreTracking)
                        {
                            foundTrackingState = activeTrackingState;
                        }
                        else
                        {
                            // An unmatched response is reported to the strategy's response
                            // synchroniser, whose answer decides whether the awaited message keeps
                            // waiting.
                            raiseTimeoutListener =
                                communicationStrategy.getResponseSynchroniser().onReceivingUnmatchedResponse(responseMessage.getMessageID(), responseMessageControlId);

                            assert !MessageTrackingException.ignoreTracking;
                        }
                    }
                }
                else
                {
                    // With nothing awaited, persistence is searched by the response's info, so a
                    // response can still find its tracked message.
                    foundTrackingState = trackingPersistence.getTrackingState(responseMessageInfo);
                }

                // Is the message the rsponse we expected?
                if (foundTrackingState != null)
                {
                    foundTrackedMessageInfo = foundTrackingState.getOriginalMessageInformation();
                }

                // No state was found, or the scheme rejects the pairing. If the synchroniser asked
                // to keep waiting, the inner controller gets no state. Otherwise it gets the
                // awaited state with isResponseMessage false.
                if (foundTrackingState == null ||
                    !trackingScheme.isResponseMessage(responseMessageInfo, foundTrackedMessageInfo))
                {
                    if (MessageTrackingException.ignoreTracking)
                    {
                        isResponseMessage = true;
                    }
                    else if (raiseTimeoutListener)
                    {
                        foundTrackingState = null;
                    }
                    else
                    {
                        foundTrackingState = activeTrackingState;
                    }
                }
                else
                {
                    isResponseMessage = true;
                }
            }
            else
            {
                // The scheme found no response info, so the awaited state is passed on and
                // isResponseMessage stays false.
                foundTrackingState = activeTrackingState;
            }

            // The inner controller chooses the action from the state and flag worked out above.
            messageTrackingController.performResponseAction(responseMessage, responseMessageInfo, foundTrackingState, isResponseMessage);
        }
        finally
        {
            // Runs even when the action throws, so a failed response still releases the awaited
            // state unless waiting was asked for.
            if (!raiseTimeoutListener)
                trackingState = null;
        }
    }

    // accessors for OutInTrackingPersistenceWrapper
    static MessageTrackingController getResponseHandler(OutInMessageTrackingController controller)
    {
        return controller.messageTrackingController;
    }

    static OutInCommunicationStrategy getResponseService(OutInMessageTrackingController controller)
    {
        return controller.communicationStrategy;
    }

    static void registerForResponseMatching(OutInMessageTrackingController controller, TrackingState trackingState)
    {
        // Replaces the awaited state directly; used by the persistence wrapper.
        controller.trackingState = trackingState;
    }

    /**
     * Decodes a string constant stored in XOR-encoded form.
     */
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5. The
        // output has the same length as the input, and running it twice gives back the input.
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
