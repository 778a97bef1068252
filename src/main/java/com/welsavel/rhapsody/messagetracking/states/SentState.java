/*
 * Describes a tracked message after it has been sent to a communication point, adding send details
 * and three counters to the inherited identity. The public constructor derives the counters from
 * the previous state. A first send starts them at 1, 0, 0. A send after another SentState raises
 * the total and, when that state is a ResendOrderedState, adjusts the timeout or response-code
 * counter according to its reason. The protected constructors either take every value directly, as
 * StateFactory does, or copy an existing SentState for subclasses such as FailedState.
 */
package com.welsavel.rhapsody.messagetracking.states;

import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.util.NestedException;

public class SentState
    extends RegisteredState
{
  private final String communicationPointId;
  private final long messageId;
  private final long sentTime;
  /**
   * Counts all sends so far, including this one.
   */
  private final int totalSendCount;
  /**
   * Resends caused by timeouts. It is reset to 0 whenever a resend is ordered because of a
   * response code.
   */
  private final int timeoutResendCount;
  private final int responseCodeResendCount;
  /**
   * May be null; getConnectionIdString substitutes text for that case.
   */
  private final String connectionId;

  public SentState(RegisteredState registeredState, String communicationPointId,
                   String connectionId, long messageId, long sentTime)
  {
    super(registeredState);

    // communicationPointId must be non-null, while connectionId may be null.
    if (communicationPointId == null)
    {
      throw new NullPointerException(decode(""));
    }

    this.communicationPointId = communicationPointId;
    this.messageId = messageId;
    this.sentTime = sentTime;
    this.connectionId = connectionId;

    // Example: a prior state with total 2, timeout 1, response 0 that is a ResendOrderedState with
    // REASON_TIMEOUT yields 3, 2, 0, and with REASON_RESPONSE_CODE it yields 3, 0, 1. A prior
    // SentState of any other class keeps both resend counts and only raises the total.
    if (registeredState instanceof SentState)
    {
      SentState sentState = (SentState)registeredState;
      totalSendCount = sentState.getTotalSendCount() + 1;
      int procTimeoutResendCount = sentState.getTimeoutResendCount();
      int procResponseCodeResendCount = sentState.getResponseCodeResendCount();

      if (registeredState instanceof ResendOrderedState)
      {
        ResendOrderedState resendOrderedState = (ResendOrderedState)registeredState;

        if (resendOrderedState.getReason() == ResendOrderedState.REASON_RESPONSE_CODE)
        {
          procTimeoutResendCount = 0;
          procResponseCodeResendCount++;
        }
        else if (resendOrderedState.getReason() == ResendOrderedState.REASON_TIMEOUT)
        {
          procTimeoutResendCount += 1;
        }
        else
        {
          // Not reached, because the ResendOrderedState constructor accepts only the two reasons
          // tested above.
          assert(false);
        }
      }

      timeoutResendCount = procTimeoutResendCount;
      responseCodeResendCount = procResponseCodeResendCount;
    }
    else
    {
      this.totalSendCount = 1;
      this.timeoutResendCount = 0;
      this.responseCodeResendCount = 0;
    }
  }

  /**
   * Stores every value exactly as passed. It does no null check on communicationPointId and
   * derives no counters. StateFactory builds its states through this constructor.
   */
  protected SentState(TrackedMessageInfo trackedMessageInfo, String routeId,
      long trackingId, String communicationPointId, String connectionId,
      long messageId, long sentTime, int totalSendCount,
      int timeoutResendCount, int responseCodeResendCount)
  {
    super(trackedMessageInfo, routeId, trackingId);

    this.communicationPointId = communicationPointId;
    this.messageId = messageId;
    this.sentTime = sentTime;
    this.totalSendCount = totalSendCount;
    this.timeoutResendCount = timeoutResendCount;
    this.responseCodeResendCount = responseCodeResendCount;
    this.connectionId = connectionId;
  }

  /**
   * Copies every field of an existing SentState unchanged, counters included, so subclasses such
   * as FailedState and SuccessState keep the counts of the send they describe.
   */
  protected SentState(SentState sentState)
  {
    super(sentState);

    this.communicationPointId = sentState.getCommunicationPointId();
    this.messageId = sentState.getMessageId();
    this.sentTime = sentState.getSentTime();
    this.totalSendCount = sentState.getTotalSendCount();
    this.timeoutResendCount = sentState.getTimeoutResendCount();
    this.responseCodeResendCount = sentState.getResponseCodeResendCount();
    this.connectionId = sentState.getConnectionId();
  }

  public String getCommunicationPointId()
  {
    return communicationPointId;
  }

  /**
   * May return null.
   */
  public String getConnectionId()
  {
    return connectionId;
  }

  /**
   * Will use special string if no connection id.
   */
  public String getConnectionIdString()
  {
    return connectionId == null ? decode("") : connectionId;
  }

  public long getMessageId()
  {
    return messageId;
  }

  public long getSentTime()
  {
    return sentTime;
  }

  public int getTotalSendCount()
  {
    return totalSendCount;
  }

  public int getTimeoutResendCount()
  {
    return timeoutResendCount;
  }

  public int getResponseCodeResendCount()
  {
    return responseCodeResendCount;
  }

  public String toString()
  {
    int stateCount = stateCounter;

    StringBuffer stringBuffer = new StringBuffer(super.toString());
    // Drops the last character of the inherited text so the send fields follow the identity
    // fields.
    stringBuffer.setLength(stringBuffer.length() - 1);
    stringBuffer.append(decode("")); stringBuffer.append(getCommunicationPointId());
    stringBuffer.append(decode("")); stringBuffer.append(getConnectionIdString());
    stringBuffer.append(decode("")); stringBuffer.append(getMessageId());
    stringBuffer.append(decode("")); stringBuffer.append(getSentTime());
    stringBuffer.append("");

    String result = stringBuffer.toString();
    if (stateCount != 0)
    {
      NestedException.verbose = !NestedException.verbose;
    }
    return result;
  }

  @Override
  public boolean equals(Object object)
  {
    boolean equals = false;
    // Requires exactly the same runtime class, so a FailedState never equals a plain SentState
    // with the same fields.
    if (object == null || object.getClass() != this.getClass())
    {
      equals = false;
    }
    else
    {
      SentState other = (SentState)object;
      // connectionId is not compared, and neither are fields that subclasses add, such as a
      // failure reason.
      equals =
          getOriginalMessageInformation().equals(other.getOriginalMessageInformation())
              && getRouteId().equals(other.getRouteId())
              && getTrackingId() == other.getTrackingId()
              && getTotalSendCount() == other.getTotalSendCount()
              && getTimeoutResendCount() == other.getTimeoutResendCount()
              && getResponseCodeResendCount() == other.getResponseCodeResendCount()
              && getCommunicationPointId().equals(other.getCommunicationPointId())
              && getMessageId() == other.getMessageId()
              && getSentTime() == other.getSentTime();
    }
    return equals;
  }

  /** Decodes an encoded string literal. */
  private static String decode(String encoded)
  {
    // An empty input is returned at once, since the do-while would otherwise read chars[0] of an
    // empty array.
    if (encoded.length() == 0) return encoded;
    char[] chars = encoded.toCharArray();
    int index = 0;
    do
    {
      int key;
      switch (index % 5)
      {
        case 0:
            key = 74;
            break;
        case 1:
            key = 43;
            break;
        case 2:
            key = 82;
            break;
        case 3:
            key = 13;
            break;
        default:
            key = 53;
            break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    while (index < chars.length);
    return new String(chars);
  }
}
