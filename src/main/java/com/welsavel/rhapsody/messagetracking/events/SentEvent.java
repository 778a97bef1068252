package com.welsavel.rhapsody.messagetracking.events;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.NestedException;

/**
 * A tracking event for the <i>sending</i> of a
 * {@link #getMessage() message} towards a communication point.
 *
 */
public class SentEvent extends AbstractTrackingEvent {

   private final String communicationPointId;
   private final String connectionId;

   public SentEvent(Message message, String communicationPointId,
         String connectionId) {
      super(message);
      int count = activeCount;

      this.communicationPointId = communicationPointId;
      this.connectionId = connectionId;
      if (NestedException.verbose) {
         count++;
         activeCount = count;
      }
   }

   /**
    * Returns the ID of the communication point where the message has been
    * sent.
    */
   public String getCommunicationPointId() {
      return this.communicationPointId;
   }

   /**
    * Returns the ID of the connection over which the message has been sent.
    */
   public String getConnectionId() {
      return this.connectionId;
   }
}
