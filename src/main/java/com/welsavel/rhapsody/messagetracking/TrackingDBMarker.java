package com.welsavel.rhapsody.messagetracking;

/**
 * Marks the constructors of the database accesses that MessageTrackingDB
 * creates.
 */
final class TrackingDBMarker
{
  private TrackingDBMarker()
  {
  }
}
