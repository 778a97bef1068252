package com.welsavel.rhapsody.messagetracking.events;

import com.welsavel.rhapsody.persistence.Message;

/**
 * A tracking event for the <i>restoring</i> of a
 * {@link #getMessage() message}.
 *
 */
public class RestoredEvent extends AbstractTrackingEvent {

   private final String communicationPointId;

   public RestoredEvent(Message message, String communicationPointId) {
      super(message);

      this.communicationPointId = communicationPointId;
   }

   /**
    * Returns the communication point ID.
    */
   public String getCommunicationPointId() {
      return this.communicationPointId;
   }
}
