/*
 * Builds each tracking state directly from explicit field values instead of by advancing an
 * earlier state. Every method except createRegisteredState first builds a SentState with the given
 * counters and a null connection id. It then wraps that SentState in the requested subclass, whose
 * constructor copies those values and adds its own field, so no counter is recomputed.
 */
package com.welsavel.rhapsody.messagetracking.states;

import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;

public class StateFactory
{
  public RegisteredState createRegisteredState(TrackedMessageInfo trackedMessageInfo,
      String routeId, long trackingId)
  {
    // Throws NullPointerException when trackedMessageInfo or routeId is null.
    return new RegisteredState(trackedMessageInfo, routeId, trackingId);
  }

  public SentState createSentState(TrackedMessageInfo trackedMessageInfo, String routeId,
      long trackingId, String communicationPointId, long messageId, long sentTime,
      int totalSendCount, int timeoutResendCount, int responseCodeResendCount)
  {
    // Uses the protected constructor, so the counters are kept exactly as passed and
    // communicationPointId is not null-checked. The connection id is null, so
    // getConnectionIdString on the result returns its substitute text.
    return new SentState(trackedMessageInfo, routeId, trackingId, communicationPointId,
                         null, messageId, sentTime, totalSendCount,
                         timeoutResendCount, responseCodeResendCount);
  }

  public ResendOrderedState createResendOrderedState(TrackedMessageInfo trackedMessageInfo,
      String routeId, long trackingId, String communicationPointId, long messageId, long sentTime,
      int totalSendCount, int timeoutResendCount, int responseCodeResendCount,
      int reason)
  {
    SentState sentState = createSentState(trackedMessageInfo, routeId, trackingId,
        communicationPointId, messageId, sentTime, totalSendCount, timeoutResendCount,
        responseCodeResendCount);
    // reason must be REASON_TIMEOUT or REASON_RESPONSE_CODE. Any other value throws
    // IllegalArgumentException after the intermediate SentState has already been built.
    return new ResendOrderedState(sentState, reason);
  }

  public ResendDelayedState createResendDelayedState(TrackedMessageInfo trackedMessageInfo,
      String routeId, long trackingId, String communicationPointId, long messageId, long sentTime,
      int totalSendCount, int timeoutResendCount, int responseCodeResendCount,
      long delayStarted)
  {
    SentState sentState = createSentState(trackedMessageInfo, routeId, trackingId,
        communicationPointId, messageId, sentTime, totalSendCount, timeoutResendCount,
        responseCodeResendCount);
    // delayStarted is stored as given, with no check.
    return new ResendDelayedState(sentState, delayStarted);
  }

  public SuccessState createSuccessState(TrackedMessageInfo trackedMessageInfo,
      String routeId, long trackingId, String communicationPointId, long messageId, long sentTime,
      int totalSendCount, int timeoutResendCount, int responseCodeResendCount,
      long responseMessageId, ResponseMessageInfo responseMessageInfo)
  {
    SentState sentState = createSentState(trackedMessageInfo, routeId, trackingId,
        communicationPointId, messageId, sentTime, totalSendCount, timeoutResendCount,
        responseCodeResendCount);
    // The response message id and info are stored without checks.
    return new SuccessState(sentState, responseMessageId, responseMessageInfo);
  }

  public FailedState createFailedState(TrackedMessageInfo trackedMessageInfo,
      String routeId, long trackingId, String communicationPointId, long messageId, long sentTime,
      int totalSendCount, int timeoutResendCount, int responseCodeResendCount,
      int reason)
  {
    SentState sentState = createSentState(trackedMessageInfo, routeId, trackingId,
        communicationPointId, messageId, sentTime, totalSendCount, timeoutResendCount,
        responseCodeResendCount);
    // reason must be one of the three FailedState constants, 0 to 2, or FailedState throws
    // IllegalArgumentException.
    return new FailedState(sentState, reason);
  }
}
