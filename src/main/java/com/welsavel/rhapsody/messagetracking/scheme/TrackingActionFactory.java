/*
 * Maps a tracking event and the message's current tracking state to the action to run. getAction
 * dispatches on the event's concrete class to one builder per event type. Most builders check that
 * the state is of the kind they expect and return a NoOperationAction when it is not. Error-style
 * outcomes go through createErrorAction, which turns a configured ActionType into a concrete
 * action, and createFinalAction wraps that action in a FinalActionDecorator together with the
 * state to move to. Resend limits, delays and per-code actions come from the ConfigurationIndex
 * given at construction.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.TrackedMessageResponseEvent;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.actions.DiscardMessageAction;
import com.welsavel.rhapsody.messagetracking.actions.FinalActionDecorator;
import com.welsavel.rhapsody.messagetracking.actions.NoOperationAction;
import com.welsavel.rhapsody.messagetracking.actions.RerouteToCommunicationPointAction;
import com.welsavel.rhapsody.messagetracking.actions.ResendAction;
import com.welsavel.rhapsody.messagetracking.actions.SendToErrorQueueAction;
import com.welsavel.rhapsody.messagetracking.actions.SentAction;
import com.welsavel.rhapsody.messagetracking.actions.SetResendDelayAction;
import com.welsavel.rhapsody.messagetracking.actions.StopCommunicationPointAction;
import com.welsavel.rhapsody.messagetracking.actions.StopRouteAction;
import com.welsavel.rhapsody.messagetracking.actions.StopRouteAndCommunicationPointAction;
import com.welsavel.rhapsody.messagetracking.events.DuplicateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.LateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.RegisteredEvent;
import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.RestoredEvent;
import com.welsavel.rhapsody.messagetracking.events.SentEvent;
import com.welsavel.rhapsody.messagetracking.events.UnrecognizedRegisteredEvent;
import com.welsavel.rhapsody.messagetracking.events.UnsolicitedResponseEvent;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.RegisteredState;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.ResendOrderedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;
import com.welsavel.rhapsody.messagetracking.states.SuccessState;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.QueueManager;

class TrackingActionFactory {
    private final ConfigurationIndex scheme;

      public TrackingActionFactory(ConfigurationIndex scheme) {
        this.scheme = scheme;
    }

    /**
     * If one event class extended another, the earlier instanceof check would win. Any other event
     * class raises IllegalArgumentException naming that class.
     */
    public TrackingAction getAction(TrackingEvent event, TrackingState state) {
        if (event instanceof RegisteredEvent) {
            return createRegisteredAction((RegisteredEvent) event, state);
        } else if (event instanceof UnrecognizedRegisteredEvent) {
            return createUnrecognizedAction((UnrecognizedRegisteredEvent) event, state);
        } else if (event instanceof SentEvent) {
            return createSentAction((SentEvent) event, state);
        } else if (event instanceof ResponseEvent) {
            return createResponseAction((ResponseEvent) event, state);
        } else if (event instanceof LateResponseEvent) {
            return createLateResponseAction((LateResponseEvent) event, state);
        } else if (event instanceof DuplicateResponseEvent) {
            return createDuplicateResponseAction((DuplicateResponseEvent) event, state);
        } else if (event instanceof UnsolicitedResponseEvent) {
            return createUnsolicitedResponseAction((UnsolicitedResponseEvent) event, state);
        } else if (event instanceof RestoredEvent) {
            return createRestoredAction((RestoredEvent) event, state);
        } else {
            throw new IllegalArgumentException(new StringBuffer().append(decodeString("")).append(event.getClass().getName()).toString());
        }
    }

    private TrackingAction createRegisteredAction(RegisteredEvent event, TrackingState state) {
        // Registration needs no action, so the event and state are not consulted.
        return new NoOperationAction();
    }

    private TrackingAction createUnrecognizedAction(UnrecognizedRegisteredEvent event, TrackingState state) {
        // Uses the configured unrecognized-message action. Action types that need a particular
        // state kind fall back to a no-op in createErrorAction when the state does not match.
        return createErrorAction(scheme.getUnrecognizedMessageAction(), event, state);
    }

    private TrackingAction createSentAction(SentEvent event, TrackingState state) {
      // With assertions enabled a wrong state fails here; with them disabled the check below
      // returns a no-op instead.
      assert state instanceof RegisteredState;
        if (!(state instanceof RegisteredState)) {
            return new NoOperationAction();
        }
        SentAction sentAction = new SentAction((RegisteredState) state, event);
        // The SentAction is wrapped together with this factory, which the wrapper can reach
        // through the static accessors below.
        return new SentEventTrackingAction(this, sentAction, event, state);
    }

    /**
     * Picks an action from the sent state's subtype: ResendOrderedState gets
     * RestoredSentStateAction, ResendDelayedState gets ResendDelayAction, and a plain SentState
     * gets no operation.
     */
    private TrackingAction createRestoredAction(RestoredEvent event, TrackingState state) {
      boolean stopLoopEarly = AcknowledgementType.stopLoopEarly;
      assert state instanceof SentState;
        if (!(state instanceof SentState)){
           return new NoOperationAction();
        }
        SentState sentState = (SentState) state;
        TrackingAction action;
        if (sentState instanceof ResendOrderedState) {
            action = new RestoredSentStateAction(this, sentState, event, state);
            if (!stopLoopEarly) {
                return action;
            }
        }
        if (sentState instanceof ResendDelayedState) {
            action = new ResendDelayAction(this, sentState);
            if (!stopLoopEarly) {
                return action;
            }
        }
        return new NoOperationAction();
    }

    /**
     * Returns a no-op when the state is not a sent state, or when the message or the response info
     * is missing. Otherwise it fires an administration event if the code's configuration asks for
     * notification. It then either schedules a resend or builds a final action, and wraps the
     * chosen action in ResponseEventAction.
     */
    private TrackingAction createResponseAction(ResponseEvent event, TrackingState state) {
       boolean stopLoopEarly = AcknowledgementType.stopLoopEarly;
      assert state instanceof SentState;
        if (!(state instanceof SentState)){
           return new NoOperationAction();
        }
        TrackingAction nextAction;
        Message message = event.getMessage();
        assert message != null;
        if (null == message) {
            return new NoOperationAction();
        }
        ResponseMessageInfo respInfo = event.getResponseMessageInfo();
        if (null == respInfo) {
            return new NoOperationAction();
        }
        // Null means the response code has no configuration; the steps below then treat the
        // response as a success with no operation.
        ResponseCodeActionConfiguration respConfig = scheme.getResponseCodeActionConfiguration(respInfo.getResponseCode());
        if (null != respConfig && respConfig.isNotify()) {
            TrackedMessageResponseEvent nevent = new TrackedMessageResponseEvent(event.getMessage(), event.getResponseMessageInfo());
            SMEEventManager.getInstance().fireAdministrationEvent(nevent);
        }
        // while response code resends remain, the original is resent after a delay;
        // otherwise the configured action runs and the message reaches its final state
        chooseAction: {
            // A resend is chosen only while the state's response code resend count is below the
            // configured maximum. With a maximum of 3, counts 0 to 2 resend, and count 3 falls
            // through to FailedState.
            if (null != respConfig && respConfig.isResendOriginal()
                    && ((SentState) state).getResponseCodeResendCount() < scheme.getMaxResponseCodeActionResends()) {
                if (state instanceof ResendDelayedState) {
                    ResendDelayedState resendDelayedState = (ResendDelayedState) state;
                    // Remaining delay for a state whose delay has already started: the start time
                    // plus the configured seconds in milliseconds, minus now. Example: started at
                    // 10000 ms, 30 s configured and now 25000 ms gives 10000 + 30000 - 25000 =
                    // 15000 ms. The result is negative once the delay has passed.
                    long resendDelay = resendDelayedState.getDelayStarted() + scheme.getDelayBetweenResponseCodeActionResends() * 1000 - System.currentTimeMillis();
                    nextAction = new SetResendDelayAction(resendDelayedState, resendDelay);
                    if (!stopLoopEarly) {
                       break chooseAction;
                    }
                }
                // A state not yet delayed gets the full configured delay, converted from seconds
                // to milliseconds.
                nextAction = new SetResendDelayAction((SentState) state, scheme.getDelayBetweenResponseCodeActionResends() * 1000);
                if (!stopLoopEarly) {
                   break chooseAction;
                }
            }
            SentState nextState;
            chooseState: {
                // A code without a resend setting counts as success and records the message ID. A
                // resend code whose resends are used up moves the message to FailedState with
                // argument 1.
                if (null == respConfig || !respConfig.isResendOriginal()) {
                    long handle = message.getMessageID();
                    nextState = new SuccessState((SentState) state, handle, respInfo);
                    if (!stopLoopEarly) {
                        break chooseState;
                    }
                }
                nextState = new FailedState((SentState) state, 1);
            }
            // Without a configuration the action type is NO_OPERATION, so the final action is a
            // no-op wrapped with the next state.
            ActionType actionType = respConfig == null ? ActionType.NO_OPERATION : respConfig.getAction();
            nextAction = createFinalAction(new ErrorAction(ErrorType.MAX_TIMEOUT_RESENDS, actionType), event, state, nextState);
        }
        return new ResponseEventAction(this, nextAction, event, message);
    }

    private TrackingAction createLateResponseAction(LateResponseEvent event, TrackingState state) {
      // Late and duplicate responses apply only to sent messages and run their configured actions
      // without a state change.
      assert state instanceof SentState;
        if (!(state instanceof SentState)){
           return new NoOperationAction();
        }
        return createErrorAction(scheme.getLateResponseAction(), event, state);
    }

    private TrackingAction createDuplicateResponseAction(DuplicateResponseEvent event, TrackingState state) {
      assert state instanceof SentState;
        if (!(state instanceof SentState)){
           return new NoOperationAction();
        }
        return createErrorAction(scheme.getDuplicateResponseAction(), event, state);
    }

    /**
     * A response with no tracked state runs the unsolicited action directly. For a sent state,
     * that action becomes final with FailedState argument 2, unless the action is RESEND, which
     * resends with no state change. Any other state gets no operation.
     */
    private TrackingAction createUnsolicitedResponseAction(UnsolicitedResponseEvent event, TrackingState state) {
        if (state != null && !(state instanceof SentState))
           return new NoOperationAction();
      if (null == state) {
          return createErrorAction(scheme.getUnsolicitedResponseAction(), event, null);
      }
        if (ActionType.RESEND != scheme.getUnsolicitedResponseAction().getActionType()) {
            return createFinalAction(scheme.getUnsolicitedResponseAction(), event, state, new FailedState((SentState) state, 2));
        }
      return createErrorAction(new ErrorAction(ErrorType.UNSOLICITED_RESPONSE, ActionType.RESEND), event, state);
    }

    private TrackingAction createFinalAction(ErrorAction errorAction, TrackingEvent event, TrackingState state, TrackingState nextState)
    {
      // The action is built from the configured type, and the decorator pairs it with nextState.
      TrackingAction action = createErrorAction(errorAction, event, state);
      return new FinalActionDecorator(action, nextState);
    }

    /**
     * Converts the configured action type into an action. RESEND needs a SentState, the
     * communication point stops need a SentState, and STOP_ROUTE needs a RegisteredState. When the
     * state does not match, or when the type is unknown and assertions are disabled, the result is
     * a no-op. Example: RESEND with a null state passes the assert and returns NoOperationAction.
     */
    private TrackingAction createErrorAction(ErrorAction errorAction, TrackingEvent event, TrackingState state) {
        ActionType actionType = errorAction.getActionType();
        if (actionType == ActionType.DISCARD_MESSAGE)
            return new DiscardMessageAction(event);
        if (actionType == ActionType.NO_OPERATION)
            return new NoOperationAction();
        if (actionType == ActionType.RESEND) {
          assert state == null || state instanceof SentState;
            if (state instanceof SentState) {
                return new ResendAction((SentState) state, 1);
            }
        } else {
            if (actionType == ActionType.SEND_TO_ERROR_QUEUE) {
                return new SendToErrorQueueAction(event, PersistenceManager.getInstance(), QueueManager.getInstance());
            }
            if (actionType == ActionType.STOP_COMM_POINT) {
              assert state instanceof SentState;
                if (state instanceof SentState) {
                    return new StopCommunicationPointAction((SentState) state, PersistenceManager.getInstance().getMessageStore(), QueueManager.getInstance());
                }
            } else {
                if (actionType == ActionType.STOP_COMM_POINT_AND_ROUTE) {
                  assert state instanceof SentState;
                    if (state instanceof SentState) {
                        ((SentState) state).getCommunicationPointId();
                        String routeId = ((SentState) state).getRouteId();
                        return new StopRouteAndCommunicationPointAction(routeId, (SentState) state, PersistenceManager.getInstance().getMessageStore(), QueueManager.getInstance());
                    }
                } else {
                    if (actionType == ActionType.STOP_ROUTE) {
                      assert state instanceof RegisteredState;
                        // STOP_ROUTE checks for RegisteredState, the type whose route id it reads.
                        if (state instanceof RegisteredState) {
                            String routeId = ((RegisteredState) state).getRouteId();
                            return new StopRouteAction(routeId);
                        }
                    } else if (actionType == ActionType.REROUTE_TO_COMM_POINT) {
                        // Rerouting uses the destination held by the ErrorAction, together with
                        // the persistence and queue singletons.
                        return new RerouteToCommunicationPointAction(event, PersistenceManager.getInstance(), QueueManager.getInstance(), errorAction.getRerouteDestination());
                    } else {
                      assert false;
                    }
                }
            }
        }
        return new NoOperationAction();
    }

  // accessors used by the tracking actions this factory creates
  static ConfigurationIndex getScheme(TrackingActionFactory factory)
  {
    // Returns the ConfigurationIndex given to the constructor.
    return factory.scheme;
  }

  static TrackingAction delegateFinalAction(TrackingActionFactory factory, ErrorAction errorAction, TrackingEvent event, TrackingState state, TrackingState nextState)
  {
    // Builds a final action by the same rules createFinalAction applies inside this class.
    return factory.createFinalAction(errorAction, event, state, nextState);
  }

  // class looked up by name for the tracking actions
  static Class messageTagClass;

  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its
      // cause, so callers handle no checked exception.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String text) {
      // The empty check is needed because the do-while below would otherwise index element 0 of an
      // empty array.
      if (text.length() == 0) return text;
      char[] keyag = text.toCharArray();
      int l = keyag.length;
      int k = 0;
      do {
        keyag[k] = ((char)((int) keyag[k] ^ (k%5 == 0 ? 121 : k%5 == 1 ? 112 : k%5 == 2 ? 20 : k%5 == 3 ? 21 : 26)));
        k = k + 1;
      } while (k < l);
      return new String(keyag);
    }
}
