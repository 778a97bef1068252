/*
 * Holds the fixed identity of a tracked message as the base of the state hierarchy: its
 * TrackedMessageInfo, route id and tracking id. Every field is final and set once. Subclasses
 * carry the identity forward through the protected copy constructor, which reads the three values
 * through the getters of an existing state. toString renders the simple class name followed by
 * those values.
 */
package com.welsavel.rhapsody.messagetracking.states;

import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.util.NestedException;

/**
 * Represents the state information for a tracked message immediately after it has been
 * registered.
 */
public class RegisteredState
    implements TrackingState
{
  private final TrackedMessageInfo messageInfo;
  private final String routeId;
  private final long trackingId;

  public RegisteredState(TrackedMessageInfo trackedMessageInfo, String routeId,
      long trackingId)
  {
    // Both object arguments must be non-null, and the exception message depends on which one is
    // null, with trackedMessageInfo checked first. trackingId is a primitive and is taken as
    // given.
    if (trackedMessageInfo == null || routeId == null)
    {
      throw new NullPointerException(decode("")
          + (trackedMessageInfo == null ? decode("") : decode("")));
    }

    this.messageInfo = trackedMessageInfo;
    this.routeId = routeId;
    this.trackingId = trackingId;
  }

  /**
   * Subclass constructors call this to keep the identity of an earlier state, so a SentState built
   * from a RegisteredState has the same message info, route and tracking id.
   */
  protected RegisteredState(RegisteredState registeredState)
  {
    if (registeredState == null)
    {
      // A null source state is rejected before any getter is called on it.
      throw new NullPointerException(decode(""));
    }

    this.messageInfo = registeredState.getOriginalMessageInformation();
    this.routeId = registeredState.getRouteId();
    this.trackingId = registeredState.getTrackingId();
  }

  public TrackedMessageInfo getOriginalMessageInformation()
  {
    return messageInfo;
  }

  public String getRouteId()
  {
    return routeId;
  }

  public long getTrackingId()
  {
    return trackingId;
  }

  public static int stateCounter = 0;

  public String toString()
  {
    int stateCount = stateCounter;

    String className = getClass().getName();
    // Keeps only the simple class name, so com.welsavel.rhapsody.messagetracking.states.SentState
    // becomes SentState. A class in the default package has no dot and keeps its full name.
    int lastDot = className.lastIndexOf('.');
    if (lastDot != -1)
    {
      className = className.substring(lastDot + 1);
    }

    StringBuffer stringBuffer = new StringBuffer(className);
    stringBuffer.append(decode("")); stringBuffer.append(getOriginalMessageInformation());
    stringBuffer.append(decode("")); stringBuffer.append(getRouteId());
    stringBuffer.append(decode("")); stringBuffer.append(getTrackingId());
    stringBuffer.append("");

    String result = stringBuffer.toString();
    if (NestedException.verbose)
    {
      stateCounter = stateCount + 1;
    }
    return result;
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
            key = 120;
            break;
        case 1:
            key = 112;
            break;
        case 2:
            key = 123;
            break;
        case 3:
            key = 92;
            break;
        default:
            key = 94;
            break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    while (index < chars.length);
    return new String(chars);
  }
}
