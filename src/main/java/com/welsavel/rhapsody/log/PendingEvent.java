package com.welsavel.rhapsody.log;

import org.apache.log4j.spi.LoggingEvent;

/**
 * A logging event waiting in JDBCAppender's queue to be written to the database.
 */
class PendingEvent
{
  private final LoggingEvent event;
  private final long time;

  PendingEvent(LoggingEvent event)
  {
    this.event = event;
    this.time = event.getTimeStamp();
    // the event is written later by another thread: fix its thread name now
    event.getThreadName();
  }

  LoggingEvent getEvent()
  {
    return event;
  }

  long getTime()
  {
    return time;
  }
}
