package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.actions.NoOperationAction;
import com.welsavel.rhapsody.messagetracking.actions.SetResendDelayAction;
import com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException;
import com.welsavel.rhapsody.messagetracking.states.ResendDelayedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

/**
* <p>
* {@link TrackingAction} that sets the remaining resend delay for a message
* in the ResendDelayedState.
* </p>
*/
class ResendDelayAction 
  implements TrackingAction 
{
  private final SentState sentState;
  private final TrackingActionFactory scheme;

  ResendDelayAction
  (
    final TrackingActionFactory scheme,
    final SentState sentState
  ) 
  {
    this.scheme = scheme;
    this.sentState = sentState;
  }     //    ResendDelayAction Constructor.

  /** Sets the resend delay, unless the maximum number of resends is reached.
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
      ResendDelayedState resendState = (ResendDelayedState)sentState;

       TrackingAction action;

       if ( resendState.getResponseCodeResendCount()
              >=
              TrackingActionFactory.getScheme(scheme).getMaxResponseCodeActionResends())
        {
         // The maximum number of resends is reached; no resend delay is set.
         //
         action = new NoOperationAction();
         action.perform(context);
         return;
        } // if

      // The remaining delay depends upon the difference between now and
      // when the delay started.
      //
      long delay 
      =
      resendState.getDelayStarted()
      + 1000 // Convert from seconds to milliseconds.
      * TrackingActionFactory.getScheme(scheme).getDelayBetweenResponseCodeActionResends()
      -
      System.currentTimeMillis();

       action = new SetResendDelayAction(resendState, delay);
       action.perform(context);

   }
     // perform method
} //    ResendDelayAction class.
