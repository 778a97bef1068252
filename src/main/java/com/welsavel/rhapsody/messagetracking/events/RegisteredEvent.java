package com.welsavel.rhapsody.messagetracking.events;

import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.persistence.Message;

/**
 * A tracking event for a registered {@link #getMessage message}.
 * 
 */
public class RegisteredEvent extends AbstractTrackingEvent {

   private final TrackedMessageInfo trackedInfo;

   /**
    * @param message
    *           message registered for tracking
    * 
    * @param trackedInfo
    *           The {@link TrackedMessageInfo} for the registered message
    */
   public RegisteredEvent(Message message, TrackedMessageInfo trackedInfo) {
      super(message);

      this.trackedInfo = trackedInfo;
   }

   /**
    * Returns the {@link TrackedMessageInfo info} for the registered message.
    */
   public TrackedMessageInfo getTrackedMessageInfo() {
      return this.trackedInfo;
   }
}
