package com.welsavel.rhapsody.log;

import org.apache.log4j.spi.LoggingEvent;

/**
   A pairing of a log4j log event and the time it was created.
*/

final class TimestampedEvent {

   private final long timestamp;
   private final LoggingEvent event;

   TimestampedEvent(LoggingEvent e) {
      this.event = e;
      this.timestamp = System.currentTimeMillis();
   }

   final LoggingEvent getEvent() {
      return this.event;
   }

   /**
      Returns the time this was created.
   */

   final long getTimestamp() {
      return this.timestamp;
   }

}
