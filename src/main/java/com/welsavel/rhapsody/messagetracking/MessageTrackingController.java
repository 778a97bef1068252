/*
 * Tracks outbound messages and the responses that answer them, using a tracking scheme to identify
 * messages, a persistence store for states and audit records, and a synchronizer that hands out a
 * lock per tracking id. Each public entry point reads the stored TrackingState, holds that
 * tracking id's lock while it decides what happened, writes an audit event, and passes an event to
 * dispatchEvent. dispatchEvent notifies listeners registered for the tracking id, then runs the
 * action the scheme picks for that event and state. Static accessors give package code access to
 * the collaborators, and the state and tag classes compared below are loaded by name on first use
 * and cached in static fields.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException;
import com.welsavel.rhapsody.messagetracking.audit.AbstractTrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.DuplicateResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.LateResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.RegisteredAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.ResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.SentAuditEvent;
import com.welsavel.rhapsody.messagetracking.audit.UnsolicitedResponseAuditEvent;
import com.welsavel.rhapsody.messagetracking.events.AbstractTrackingEvent;
import com.welsavel.rhapsody.messagetracking.events.DuplicateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.LateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.RestoredEvent;
import com.welsavel.rhapsody.messagetracking.events.SentEvent;
import com.welsavel.rhapsody.messagetracking.events.UnrecognizedRegisteredEvent;
import com.welsavel.rhapsody.messagetracking.events.UnsolicitedResponseEvent;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;
import com.welsavel.rhapsody.persistence.Message;

public class MessageTrackingController implements TrackingController {
    
    /**
     * Supplies the tracking and response info derived from a message, and the action to perform
     * for each event and state pair.
     */
    private final TrackingScheme scheme;
    
    /**
     * Persistence manager for tracking data
     */
    private final TrackingPersistence persistence;
    
    /**
     * Returns a lock object for a tracking id; the same object must be handed back to
     * releaseUpdateStateLock once the update is done.
     */
    private final TrackingStateUpdateSynchronizer stateUpdateSynchronizer;

    /**
     * Broadcaster for TrackingEvents
     */
    private final TrackingEventBroadcaster eventBroadcaster;

    /**
     * Not read by this class's own methods; package code reaches it through
     * getResponseTimeoutListenerRegistrar.
     */
    private final TrackingResponseTimeoutListenerRegistrar 
            responseTimeoutListenerRegistrar;
    
    private final TrackingResendDelayTimeoutListenerRegistrar
            resendDelayTimeoutListenerRegistrar;
    
    /**
     * Also handed to the TrackingComponentController that the public constructor builds.
     */
    private final TrackedMessageResender resender;

    private final RhapsodyComponentController componentController;
    
    private final Logger logger;
    
    /**
     * Constructor for MessageTrackingController
     * 
     * @param scheme the TrackingScheme for the controller
     * @param persistence the TrackingPersistence manager for the controller
     * @param eventBroadcaster the TrackingEventBroadcaster
     * @param responseTimeoutListenerRegistrar the 
     *         tracking response timeout listener registrar
     * @param resendDelayTimeoutListenerRegistrar the 
     *         tracking resend delay timeout listener registrar
     * @param resender the TrackedMessageResender for the controller
     */
    public MessageTrackingController(TrackingScheme scheme,
        TrackingPersistence persistence,
            TrackingStateUpdateSynchronizer stateUpdateSynchronizer,
        TrackingEventBroadcaster eventBroadcaster,
        TrackingResponseTimeoutListenerRegistrar 
            responseTimeoutListenerRegistrar,
        TrackingResendDelayTimeoutListenerRegistrar 
            resendDelayTimeoutListenerRegistrar,
        TrackedMessageResender resender) {
        
        this.scheme = scheme;
        this.persistence = persistence;
        this.stateUpdateSynchronizer = stateUpdateSynchronizer;
        this.eventBroadcaster = eventBroadcaster;
        this.responseTimeoutListenerRegistrar = 
            responseTimeoutListenerRegistrar;
        this.resender = resender;
        // The component controller is built from the scheme and resender here, while the
        // package-private constructor takes one ready-made.
        this.componentController = createComponentController(scheme, resender);
        this.resendDelayTimeoutListenerRegistrar = 
            resendDelayTimeoutListenerRegistrar;

        this.logger = createLogger();
    }

    /**
     * Takes the component controller as an argument, so package code can supply its own instead of
     * the one the public constructor builds.
     */
    MessageTrackingController(TrackingScheme scheme,
        TrackingPersistence persistence,
            TrackingStateUpdateSynchronizer stateUpdateSynchronizer,
        TrackingEventBroadcaster eventBroadcaster,
        TrackingResponseTimeoutListenerRegistrar 
            responseTimeoutListenerRegistrar,
        TrackingResendDelayTimeoutListenerRegistrar 
            resendDelayTimeoutListenerRegistrar,
        TrackedMessageResender resender,
        RhapsodyComponentController componentController) {
        
        this.scheme = scheme;
        this.persistence = persistence;
        this.stateUpdateSynchronizer = stateUpdateSynchronizer;
        this.eventBroadcaster = eventBroadcaster;
        this.responseTimeoutListenerRegistrar = 
            responseTimeoutListenerRegistrar;
        this.resendDelayTimeoutListenerRegistrar =
            resendDelayTimeoutListenerRegistrar;
        this.resender = resender;
        this.componentController = componentController;

        this.logger = createLogger();
    }
    
    /**
     * Asks the LogManager singleton for a named log instance on every call, so getLogger uses the
     * same lookup as the field.
     */
    private static Logger createLogger() {
        return LogManager.getInstance().getLogInstance(
            transformChars("")
        );
    }

    private static RhapsodyComponentController createComponentController(
            TrackingScheme scheme, TrackedMessageResender resender) {

        // Any Throwable from the TrackingComponentController constructor, checked or not, is
        // rethrown unchanged through sneakyThrow, so this method needs no throws clause.
        try {
            return new TrackingComponentController(
                    scheme, resender);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Registers the message for tracking.
     *
     * @param message The message to register.
     * @throws MessageTrackingException If there was an error tracking the
     *                                  message.
     */
    public void registerMessage(Message message) throws MessageTrackingException,
            InterruptedException {
        
        // Rejects a null message before the scheme is asked to inspect it.
        if(message == null) {
            throw new NullPointerException(
                transformChars(""));
        }
        
        // Determine the key information for tracking
        TrackedMessageInfo info = scheme.getTrackedMessageInfo(message);
        
        // A null info means the scheme cannot identify the message; it is not tracked, and only
        // the scheme's action for an UnrecognizedRegisteredEvent with no state is performed.
        if(info == null) {
            UnrecognizedRegisteredEvent unrecognizedEvent =
                    new UnrecognizedRegisteredEvent(message);
            
            scheme.getAction(unrecognizedEvent, null)
                    .perform(new ControllerActionContext(this));
            
            return;
        }

        // Look for existing TrackingState for this message

        TrackingState existingState = persistence.getTrackingState(info);

        // A lock is taken only when a state already exists, keyed by that state's tracking id; a
        // first registration has nothing stored to lock.
        Object stateUpdateLock = (existingState != null) ? 
                stateUpdateSynchronizer.getUpdateStateLock(
                        existingState.getTrackingId()) :
                null;

        // When the flag is set, the lock reference is dropped here, so the finally block does not
        // release it.
        if (MessageTrackingException.trackingBypassed) {
            stateUpdateLock = null;
        }

        try {
            // A new state is created when none exists or the earlier tracking ended in FailedState
            // or SuccessState. For example, a message registered again after its previous tracking
            // succeeded gets a new state from persistence.registerMessage.
            if (existingState == null
                    || existingState instanceof FailedState
                    || existingState instanceof SuccessState) {

                TrackingState newState = persistence.registerMessage(message,
                        info);

                // The newly stored state travels with the message as a tag.
                message.putMessageTag(new RegisteredForMessageTrackingTag(
                        newState));

                // Register audit event

                RegisteredAuditEvent auditEvent = new RegisteredAuditEvent(
                        newState.getTrackingId(), message.getMessageID(), info);

                // The audit event carries the new state's tracking id, the message id and the
                // tracking info.
                persistence.registerAuditEvent(auditEvent);

                // Registration normally ends here; only with the bypass flag set does control fall
                // through to the tagging below.
                if (!MessageTrackingException.trackingBypassed) {
                    return;
                }
            }

            // Reached when the existing state is still in progress, neither failed nor succeeded.
            // The message is tagged with that state and marked for manual resend, and no new state
            // or audit event is created.
            message.putMessageTag(new RegisteredForMessageTrackingTag(
                    existingState));

            message.putMessageTag(new RegisteredForManualResendTag());

        } finally {
            // The lock is released only if one was taken above.
            if (stateUpdateLock != null) {
                stateUpdateSynchronizer.releaseUpdateStateLock(stateUpdateLock);
            }
        }
    }
    
    /**
     * Registers the message as sent by the engine.
     *
     * @param message The message to register.
     * @throws MessageTrackingException If there was an error tracking the
     *                                  message.
     */
    public void registerMessageSent(long trackingId, Message message,
        String communicationPointId) throws MessageTrackingException,
            InterruptedException {
        
        // The lock is held across the state read, the audit write and the dispatch, and is
        // released in the finally block, even when the state is missing.
        Object stateUpdateLock =
            stateUpdateSynchronizer.getUpdateStateLock(trackingId);

        try {
            TrackingState state = persistence.getTrackingState(trackingId);

            // An unknown tracking id is an error; the exception message ends with that id.
            if(state == null) {
                throw new MessageTrackingException(
                    transformChars("") +
                    trackingId
                );
            }

            long messageId = message.getMessageID();

            message.getOutputTimestamp();

            // The resend value is 1 when the message carries a tag of the cached messageTagClass
            // and 0 otherwise. The class is loaded by name the first time and reused afterwards.
            int resend = message.getMessageTag(messageTagClass == null
                    ? (messageTagClass = loadClass(transformChars("")))
                    : messageTagClass) == null ? 0 : 1;

            // Register audit event

            SentAuditEvent auditEvent = new SentAuditEvent(trackingId,
                messageId, resend);

            persistence.registerAuditEvent(auditEvent);

            // Broadcast event

            TrackingEvent event  = new SentEvent(message,
                communicationPointId, message.getConnectionNode());

            // The event goes to the listeners for this tracking id and to the scheme's action for
            // the state read above.
            dispatchEvent(event, state);

            // Removing the tag after dispatch means a later send of the same message records
            // resend 0 unless the tag is added again.
            message.removeMessageTag(messageTagClass == null
                    ? (messageTagClass = loadClass(transformChars("")))
                    : messageTagClass);

        } finally {
            stateUpdateSynchronizer.releaseUpdateStateLock(stateUpdateLock);
        }
    }
    
    /**
     * Re-dispatches a RestoredEvent for a message whose stored state is still SentState, under the
     * same per-id lock. No audit event is written.
     */
    public void restoreMessageSent(long trackingId, Message message, 
        String communicationPointId) throws MessageTrackingException,
            InterruptedException {
        
        Object stateUpdateLock =
            stateUpdateSynchronizer.getUpdateStateLock(trackingId);

        try {
            TrackingState state = persistence.getTrackingState(trackingId);
            
            if(state == null) {
                throw new MessageTrackingException(
                    transformChars("") +
                    trackingId
                );
            }
            
            // Any state other than SentState is rejected, and the exception names the state's
            // class.
            if(!(state instanceof SentState)) {
                throw new MessageTrackingException(
                    transformChars("") + trackingId +
                    transformChars("") + state.getClass().getName());
            }
            
            // Broadcast event

            TrackingEvent event  = new RestoredEvent(message, 
                communicationPointId);

            dispatchEvent(event, state);

        } finally {
            stateUpdateSynchronizer.releaseUpdateStateLock(stateUpdateLock);
        }

    }
    
    /**
     * Processes the response based on the registered tracked operations.
     *
     * @param response The message to process.
     * @throws MessageTrackingException If there was an error tracking the
     *                                  message.
     */
    public void processResponse(Message response) throws 
            MessageTrackingException, InterruptedException {

        if(response == null) {
            throw new NullPointerException(
                    transformChars(""));
        }

        // A null info means the response cannot be matched to any tracked message.
        ResponseMessageInfo info = scheme.getResponseMessageInfo(response);

        TrackingState trackingState = null;

        boolean registered = false;

        // registered becomes true whenever info exists, even if persistence finds no matching
        // state.
        if (info != null) {
            trackingState = persistence.getTrackingState(info);

            registered = true;

            if (MessageTrackingException.trackingBypassed) {
                trackingState = null;
                registered = false;
            }
        }

        // When assertions are enabled, a matched response with no stored state fails here.
        // Example: info is non-null and persistence returns null, so registered is true and
        // trackingState is null, which throws AssertionError; with assertions off the call goes on
        // and is treated as unsolicited below.
        if (!assertionsDisabled && trackingState == null && registered) {
            throw new AssertionError();
        }

        performResponseAction(response, info, trackingState, registered);
    }
    
    /**
     * Can be called directly with info and state already looked up; processResponse is one such
     * caller.
     */
    public void performResponseAction(Message response,
            ResponseMessageInfo info, TrackingState trackingState,
            boolean registered) throws MessageTrackingException,
            InterruptedException {

        // Five tries of 500 ms each means up to about 2.5 seconds of waiting while the state is
        // still of retryStateClass.
        final int maxTries = 5;

        TrackingState origTrackingState = trackingState;

        int numTries = 0;

        // Re-read the state while it is still of the polled class, a limited
        // number of times.
        while (origTrackingState != null &&
                origTrackingState.getClass() == (retryStateClass == null
                        ? (retryStateClass = loadClass(transformChars("")))
                        : retryStateClass) &&
                numTries < maxTries) {

            // An interrupt during the sleep propagates as InterruptedException before any lock is
            // taken.
            Thread.sleep(500);

            // Only origTrackingState is refreshed; trackingState keeps the value passed in and
            // still decides which lock is taken.
            origTrackingState = persistence.getTrackingState(info);

            numTries++;

            if (MessageTrackingException.trackingBypassed) { break; }
        }

        // The lock is keyed by the tracking id of the state passed in, not of any state found by
        // the polling.
        Object stateUpdateLock = (trackingState != null) ?
                stateUpdateSynchronizer.getUpdateStateLock(
                        trackingState.getTrackingId()) :
                null;

        if (MessageTrackingException.trackingBypassed) {
            stateUpdateLock = null;
        }

        try {

            // Another response may have changed the state before the lock was held.
            if (stateUpdateLock != null) {
                // Reading again under the lock makes the decision below use the state as it stands
                // once no other locked update for this tracking id is in progress.
                origTrackingState = persistence.getTrackingState(info);
            }

            AbstractTrackingEvent event;

            AbstractTrackingAuditEvent auditEvent;

            // The cases are tried in order, and the first match sets both event and auditEvent and
            // leaves the block.
            resolve: {
                // Treated as unsolicited when the response was not matched, no state exists, or
                // the state is still of the polled class after all retries.
                if(!registered || origTrackingState == null ||
                        origTrackingState.getClass() == (retryStateClass == null
                                ? (retryStateClass = loadClass(transformChars("")))
                                : retryStateClass)) {

                    // Not registered, or the state was never settled.

                    event = new UnsolicitedResponseEvent(response, info);

                    // The audit event needs a tracking id, so it is recorded only when a state
                    // exists; otherwise auditEvent stays null.
                    if(origTrackingState != null) {
                        auditEvent = new UnsolicitedResponseAuditEvent(
                            origTrackingState.getTrackingId(),
                            response.getMessageID()
                        );
                        if (!MessageTrackingException.trackingBypassed) {
                            break resolve;
                        }
                    }
                    auditEvent = null;
                    if (!MessageTrackingException.trackingBypassed) {
                        break resolve;
                    }
                }

                // Either of two state classes counts as a normal expected response.
                if (origTrackingState.getClass() == (responseStateClass == null
                                ? (responseStateClass = loadClass(transformChars("")))
                                : responseStateClass) ||
                        origTrackingState.getClass() == (otherResponseStateClass == null
                                ? (otherResponseStateClass = loadClass(transformChars("")))
                                : otherResponseStateClass)) {
                    event = new ResponseEvent(response, info);
                    auditEvent = new ResponseAuditEvent(
                        origTrackingState.getTrackingId(),
                        response.getMessageID(),
                        info
                    );
                    if (!MessageTrackingException.trackingBypassed) {
                        break resolve;
                    }
                }

                // A late response needs the late-state class and a failure reason of 0; the cast
                // requires that class to be a FailedState.
                if (origTrackingState.getClass() == (lateResponseStateClass == null
                                ? (lateResponseStateClass = loadClass(transformChars("")))
                                : lateResponseStateClass) &&
                        ((FailedState)origTrackingState).getReason() == 0) {

                    event = new LateResponseEvent(response, info);
                    auditEvent = new LateResponseAuditEvent(
                        origTrackingState.getTrackingId(),
                        response.getMessageID()
                    );
                    if (!MessageTrackingException.trackingBypassed) {
                        break resolve;
                    }
                }

                if (origTrackingState.getClass() == (duplicateStateClass == null
                                ? (duplicateStateClass = loadClass(transformChars("")))
                                : duplicateStateClass)) {
                    event = new DuplicateResponseEvent(response, info);
                    auditEvent = new DuplicateResponseAuditEvent(
                        origTrackingState.getTrackingId(),
                        response.getMessageID()
                    );
                    if (!MessageTrackingException.trackingBypassed) {
                        break resolve;
                    }
                }

                // Any other state is treated as a duplicate response.
                event = new DuplicateResponseEvent(response, info);
                auditEvent = new DuplicateResponseAuditEvent(
                        origTrackingState.getTrackingId(),
                        response.getMessageID());
            }

            // Unsolicited responses without a state write no audit record.
            if (auditEvent != null) {
                persistence.registerAuditEvent(auditEvent);
            }

            // With a null state no listener is notified, but the scheme's action still runs.
            dispatchEvent(event, origTrackingState);
        } finally {
            if (stateUpdateLock != null) {
                stateUpdateSynchronizer.releaseUpdateStateLock(stateUpdateLock);
            }
        }
    }
    
    /**
     * Listeners for the tracking id are notified before the scheme's action runs. A null state
     * skips the broadcast, and the action is then looked up with a null state.
     */
    private void dispatchEvent(TrackingEvent event, TrackingState state) 
            throws TrackingActionFailedException, InterruptedException {
        
        if(state != null) {
            eventBroadcaster.fireTrackingEvent(
                state.getTrackingId(), event);
        }
        scheme.getAction(event, state)
                .perform(new ControllerActionContext(this));
    }

    /**
     * Removes every listener the broadcaster holds for this tracking id. Package code reaches it
     * through the static overload below.
     */
    private void deregisterAllListeners(long trackingId) {
        eventBroadcaster.deregisterAllTrackingListeners(trackingId);
    }

    static Logger getLogger() {
        return createLogger();
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its cause,
     * and it is rethrown unchecked so callers declare nothing.
     */
    static Class loadClass(String name) {
        try {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * These static accessors give package code the controller's private collaborators without
     * public getters.
     */
    static TrackingPersistence getPersistence(MessageTrackingController ctlr) {
        return ctlr.persistence;
    }

    static void deregisterAllListeners(MessageTrackingController ctlr, long trackingId) {
        ctlr.deregisterAllListeners(trackingId);
    }

    static TrackingStateUpdateSynchronizer getStateUpdateSynchronizer(
            MessageTrackingController ctlr) {

        return ctlr.stateUpdateSynchronizer;
    }

    static TrackingEventBroadcaster getEventBroadcaster(
            MessageTrackingController ctlr) {

        return ctlr.eventBroadcaster;
    }

    static TrackedMessageResender getResender(MessageTrackingController ctlr) {
        return ctlr.resender;
    }

    static TrackingResponseTimeoutListenerRegistrar getResponseTimeoutListenerRegistrar(
            MessageTrackingController ctlr) {

        return ctlr.responseTimeoutListenerRegistrar;
    }

    static TrackingResendDelayTimeoutListenerRegistrar
            getResendDelayTimeoutListenerRegistrar(
                    MessageTrackingController ctlr) {
        return ctlr.resendDelayTimeoutListenerRegistrar;
    }

    static RhapsodyComponentController getComponentController(
            MessageTrackingController ctlr) {

        return ctlr.componentController;
    }

    /**
     * XOR-decodes an embedded string with a five-value repeating key.
     */
    private static String transformChars(String in) {
        // Each char is XORed with one of five keys chosen by its index mod 5, so for a six-char
        // input indexes 0 to 4 use the five keys in order and index 5 reuses the first. The chars
        // are changed in a copy of the array, and an empty input is returned as is.
        if (in.length() == 0) return in;
        char[] chars = in.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // With one char the flag starts at 0, so that char is handled at once; with more, the
        // first outer pass only clears the flag.
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            // After each char the inner loop sets the flag and breaks, so the outer loop checks
            // the index against the length before the next char.
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 29;
                        break;
                    default:
                        key = 39;
                        break;
                }
                target[position] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown as it is, with no
     * checked-exception declaration needed. The RuntimeException return type lets callers write
     * throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Classes resolved lazily by name.

    static Class messageTagClass;

    /**
     * True when the JVM runs this class without assertions enabled; it gates the check in
     * processResponse.
     */
    static final boolean assertionsDisabled = !MessageTrackingController.class.desiredAssertionStatus();

    static Class assertionClass;

    /**
     * The state class that performResponseAction keeps polling; it stays null until first used.
     */
    static Class retryStateClass;

    static Class responseStateClass;

    static Class otherResponseStateClass;

    static Class lateResponseStateClass;

    static Class duplicateStateClass;

    static Class extraClass;

}
