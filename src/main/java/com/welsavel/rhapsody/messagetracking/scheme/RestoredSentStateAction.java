package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.actions.ResendAction;
import com.welsavel.rhapsody.messagetracking.actions.SetTimeoutAction;
import com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException;
import com.welsavel.rhapsody.messagetracking.events.RestoredEvent;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

/**
* <p>
* {@link TrackingAction} that implements the actions that occur when a message
* is restored while it's in SENT state.
* </p>
*/
class RestoredSentStateAction 
  implements TrackingAction 
{
  private final SentState sentState;
  private final RestoredEvent event;
  private final TrackingState state;
  private final TrackingActionFactory scheme;

  RestoredSentStateAction
  (
    final TrackingActionFactory scheme,
    final SentState sentState,
    final RestoredEvent event,
    final TrackingState state
  ) 
  {
    this.scheme = scheme;
    this.sentState = sentState;
    this.event = event;
    this.state = state;
  }     //    RestoredSentStateAction Constructor.

/** 
   * Sets a timeout for the remaining time of the restored sent state.
   * 
   * @param context object TrackingActionContext
   * @exception com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException
   * @exception java.lang.InterruptedException
   */
   public void 
   perform
   (
      final TrackingActionContext context
   )
      throws
      TrackingActionFailedException,
      InterruptedException
   {
      TrackingAction action;
      if ( sentState.getTimeoutResendCount()
           >= 
           TrackingActionFactory.getScheme(scheme).getMaxTimeoutResends() )
      {
         action
         =
         TrackingActionFactory.delegateFinalAction
         (
            scheme,
            TrackingActionFactory.getScheme(scheme).getMaxTimeoutResendsAction(),
            event,
            sentState,
            new FailedState(sentState, 0)
         );
      } // if
      else
      {
         action = new ResendAction(sentState, 0);
      } // else

      // NOTE: The time remaining until timeout is calculated from the time
      //       the message was sent.

      long timeoutMilliseconds 
      =
      sentState.getSentTime()
      + 1000  // Convert from seconds to milliseconds.
      * TrackingActionFactory.getScheme(scheme).getNoResponseTimeout()
      -
      System.currentTimeMillis();

      new SetTimeoutAction
      (
         state, 
         action, 
         timeoutMilliseconds
      ).perform(context);
      
   } // perform method
   
} //    RestoredSentStateAction class.
