package com.welsavel.rhapsody.messagetracking;

/**
 * Marks the constructor of the resend loop that AutoResender creates.
 */
final class AutoResenderMarker
{
  private AutoResenderMarker()
  {
  }
}
