package com.welsavel.rhapsody.messagetracking.events;

import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.persistence.Message;

/**
 * A tracking event for a <i>duplicate</i> response received for a
 * {@link #getMessage() message}.
 *
 */
public class DuplicateResponseEvent extends AbstractTrackingEvent {

   private final ResponseMessageInfo responseInfo;

   public DuplicateResponseEvent(Message message, ResponseMessageInfo responseInfo) {
      super(message);

      this.responseInfo = responseInfo;
   }

   /**
    * Returns the {@link ResponseMessageInfo info} associated with the received
    * response.
    */
   public ResponseMessageInfo getResponseMessageInfo() {
      return this.responseInfo;
   }
}
