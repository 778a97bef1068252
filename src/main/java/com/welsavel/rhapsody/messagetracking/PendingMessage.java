package com.welsavel.rhapsody.messagetracking;

/**
 * A tracked message waiting for a resend: its tracking id, the id of the
 * stored message and how often it has been resent so far.
 */
class PendingMessage
{
  final String messageId;

  final long jmsId;

  final int resendCount;

  PendingMessage(String messageId, long jmsId, int resendCount)
  {
    this.messageId = messageId;
    this.jmsId = jmsId;
    this.resendCount = resendCount;
  }
}
