/*
 * Turns each log4j event into an ErrorLoggedEvent that holds the layout-formatted text, and fires
 * it as an administration event through the shared SMEEventManager instance.
 */
package com.welsavel.rhapsody.log;

import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.ErrorLoggedEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class EventAppender extends AppenderSkeleton
{
  private final SMEEventManager eventManager = SMEEventManager.getInstance();

  public boolean requiresLayout() {
    return true;
  }

  protected void append(LoggingEvent loggingEvent)
  {
    this.eventManager.fireAdministrationEvent(new ErrorLoggedEvent(this, this.layout.format(loggingEvent)));
  }

  public void close()
  {
  }
}
