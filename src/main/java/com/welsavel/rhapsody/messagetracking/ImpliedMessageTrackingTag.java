/*
 * Tags a stored message with the TrackingState it is tracked under, as a MessageTag holding one
 * final reference.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

public class ImpliedMessageTrackingTag implements MessageTag
{
  /*================================ instance variables ============================= */

  private final TrackingState trackingState;

  /*=================================== constructors ================================= */

  public ImpliedMessageTrackingTag(TrackingState trackingState)
  {
    // The state is kept as given, with no null check.
    this.trackingState = trackingState;
  }

  /*=================================== public methods =============================== */

  public TrackingState getTrackingState()
  {
    return trackingState;
  }
}
