/*
 * Stops a named communication point on its own thread, then resends the tracked messages recorded
 * for that point within a time range. The tracker's session, tracking scheme and resender are
 * reached through static accessors on TrackingComponentController, and every log line names the
 * point by its user name and the scheme by its name. The stop always comes before the resend, and
 * the resend runs even when the stop reports an error. The checked resend failures are logged, not
 * rethrown, so the thread ends quietly.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;

/**
 * Class for encapsulating the logic necessary when a comm point is
 * stopped and its tracked messages need to be resent.
 */
class CommPointResendThread extends Thread
{
  /**
   * Supplies the session for the stop, the scheme name for logging and the resender for run; it is
   * never replaced after construction.
   */
  private final TrackingComponentController tracker;

  private final String commPointName;

  private final long startTime;

  /**
   * Passed unchanged with startTime to resendTrackedMessage; no check here that startTime is not
   * after endTime.
   */
  private final long endTime;
    
  /**
   * name only becomes the thread's name through super; commPointName separately selects the point
   * to stop and whose messages are resent.
   */
  CommPointResendThread(TrackingComponentController tracker, 
      String name, String commPointName, long startTime, long endTime)
  {
    super(name);
    this.tracker = tracker;
    this.commPointName = commPointName;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /** 
   * This thread stops a communication point with the given name,
   * then resends messages for the communication point within the
   * given time range.
   */
  public final void run()
  {
    // try to stop the communication point
    String errStr = StateManager.getInstance().stopCommunicationPoint(commPointName,
        TrackingComponentController.sessionOf(tracker));
    // Looked up after the stop attempt and used in every log message below.
    String description = 
        StateManager.getInstance().getCommPointUserName(commPointName);
      
    // log the outcome
    if (errStr != null)
    {
      // A non-null result from stopCommunicationPoint is treated as a failure, but control still
      // falls through to the resend.
      MessageTrackingController.getLogger().error(
        decode("") + description
        + decode("") + decode("") + TrackingComponentController.trackingSchemeOf(tracker).getName()
        + decode("") + errStr + decode(""));
      // The extra info line is written only when the stop failed and the static trackingBypassed
      // flag is set.
      if (MessageTrackingException.trackingBypassed) {
        MessageTrackingController.getLogger().info(
          decode("") + description
          + decode("") + TrackingComponentController.trackingSchemeOf(tracker).getName()
          + decode(""));
      }
    }
    else
    {
      MessageTrackingController.getLogger().info(
        decode("") + description
        + decode("") + TrackingComponentController.trackingSchemeOf(tracker).getName()
        + decode(""));
    }
    
    // perform the re-send
    try
    {
      // Each of the three checked failures below is only logged; errStr in those messages still
      // holds the stop result, which is null if the stop succeeded.
      TrackingComponentController.resenderOf(tracker).resendTrackedMessage(startTime, endTime, commPointName, null);
    } 
    catch (ResendException re)
    {
      MessageTrackingController.getLogger().error(
        decode("") + description
        + decode("") + decode("") + TrackingComponentController.trackingSchemeOf(tracker).getName()
        + decode("") + errStr + decode(""), re);
    }
    catch (InterruptedException ie)
    {
      MessageTrackingController.getLogger().error(
        decode("") + description 
        + decode("") + decode("") + TrackingComponentController.trackingSchemeOf(tracker).getName()
        + decode("") + errStr + decode(""), ie);
    }
    catch (DBClosedException dbce)
    {
      MessageTrackingController.getLogger().error(
        decode("") + description 
        + decode("") + decode("") + TrackingComponentController.trackingSchemeOf(tracker).getName()
        + decode("") + errStr + decode(""), dbce);
    }
  }

// XORs every character with a five-value repeating key
private static String decode( String code ) {
// Each character is XORed with a key value chosen by its index mod 5, so indices 0 and 5 share a
// key and applying decode twice restores the input; the early return matters because the do-while
// would read index 0 of an empty array.
if (code.length() == 0) return code;

      char dataToProcess[] = code.toCharArray();
      int i0 = dataToProcess.length;
      int dataLen = 0;

      do {
          int mask = dataToProcess[dataLen];
          int ctemp;

          switch (dataLen % 5) {
              case 0:
                  ctemp = 122;
                  break;

              case 1:
                  ctemp = 124;
                  break;

              case 2:
                  ctemp = 28;
                  break;

              case 3:
                  ctemp = 32;
                  break;

              default:
                  ctemp = 42;
                  break;
          }

          dataToProcess[dataLen] = (char) (mask ^ ctemp);

          dataLen++;
      } while (dataLen < i0);

      return new String( dataToProcess );
  }

}
