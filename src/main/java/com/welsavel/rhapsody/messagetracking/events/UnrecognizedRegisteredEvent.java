package com.welsavel.rhapsody.messagetracking.events;

import com.welsavel.rhapsody.persistence.Message;

/**
 * A tracking event for an unrecognized {@link #getMessage message} that has
 * been registered.
 *
 */
public class UnrecognizedRegisteredEvent extends AbstractTrackingEvent {

   /**
    * @param message
    *           message registered for tracking
    */
   public UnrecognizedRegisteredEvent(Message message) {
      super(message);
   }
}
