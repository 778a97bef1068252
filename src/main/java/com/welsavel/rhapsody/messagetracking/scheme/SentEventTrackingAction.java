package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.actions.ResendAction;
import com.welsavel.rhapsody.messagetracking.actions.SetTimeoutAction;
import com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException;
import com.welsavel.rhapsody.messagetracking.events.SentEvent;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.states.FailedState;
import com.welsavel.rhapsody.messagetracking.states.SentState;

import java.util.Stack;

/**
* <p>
* A {@link TrackingAction} that performs the wrapped action for a
* {@link SentEvent} and then sets a response timeout for the
* {@link SentState} that the wrapped action recorded.
* </p>
*/
class SentEventTrackingAction
  implements TrackingAction 
{
  private final SentEvent event;
  private final TrackingState state;
  private final TrackingActionFactory scheme;
  private final TrackingAction action;

  SentEventTrackingAction
  (
    final TrackingActionFactory scheme,
    final TrackingAction action,
    final SentEvent event,
    final TrackingState state
  ) 
  {
    this.scheme = scheme;
    this.action = action;
    this.event = event;
    this.state = state;
  }     //    SentEventTrackingAction Constructor.

  /** 
  * Performs the wrapped action, recording each state update, and then sets
  * a timeout for the last recorded sent state.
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
      try
      {
      Stack actions = new Stack();

      action.perform(new RecordingActionContext(this, context, actions));

      // Nothing more is done for a message that carries this tag.
      //
      if ( event.getMessage().getMessageTag
           (
              TrackingActionFactory.messageTagClass == null
              ?
              (TrackingActionFactory.messageTagClass = TrackingActionFactory.classForName(decode("")))
              :
              TrackingActionFactory.messageTagClass
           ) != null )
      {
         return;
      } // if

      if ( actions.size() > 0 )
      {
         assert actions.peek() instanceof SentState;
         if ( actions.peek() instanceof SentState )
         {
            SentState sentState = (SentState)actions.pop();

            TrackingAction timeoutAction;
            if ( sentState.getTimeoutResendCount()
                 >= 
                 TrackingActionFactory.getScheme(scheme).getMaxTimeoutResends() )
            {
               timeoutAction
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
            event.getMessage();
            timeoutAction = new ResendAction(sentState, 0);
            } // else

            new SetTimeoutAction
            (
               state,
               timeoutAction,
               TrackingActionFactory.getScheme(scheme).getNoResponseTimeout()*1000
            )
            .perform(context); 
         } // if
      } // if
      }
      catch ( Throwable thrown )
      {
         throw sneakyThrow(thrown);
      } // catch

   } // perform method

   static TrackingActionFactory 
   getScheme
   (
      final SentEventTrackingAction action
   )
   {
      return action.scheme;
   } // getScheme method

   // Decodes an encoded string by XOR-ing each character with a repeating
   // five character key.
   //
   private static String 
   decode
   (
      final String encoded
   )
   {
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do
      {
         int key;
         switch ( i % 5 )
         {
            case 0:
               key = 70;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 84;
               break;
            case 3:
               key = 8;
               break;
            default:
               key = 87;
               break;
         } // switch
         chars[i] = (char)(chars[i] ^ key);
         i++;
      }
      while ( i < chars.length );
      return new String(chars);
   } // decode method

   // Rethrows the given throwable without declaring it.
   //
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException 
   sneakyThrow
   (
      final Throwable thrown
   )
      throws
      T
   {
      throw (T)thrown;
   } // sneakyThrow method
} //    SentEventTrackingAction class.
