package com.welsavel.rhapsody.messagetracking.states;

public class ResendDelayedState
    extends SentState
{
  private final long delayStarted;

  public ResendDelayedState(SentState sentState, long delayStarted)
  {
    super(sentState);

    this.delayStarted = delayStarted;

    //using timeoutResendCount and responseCodeResendCount of sentState param
  }

  /** When this delay started */
  public long getDelayStarted()
  {
    return delayStarted;
  }
}
