package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.actions.DiscardMessageAction;
import com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException;
import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.persistence.Message;

/**
* <p>
* {@link TrackingAction} that wraps another action to implement processing
* performed after the actions for an {@link ResponseEvent} are complete.
* </p>
*/
class ResponseEventAction
  implements TrackingAction 
{
  private final ResponseEvent event;
  private final TrackingAction action;
  private final Message message;
  private final TrackingActionFactory scheme;

  ResponseEventAction
  (
    final TrackingActionFactory scheme,
    final TrackingAction action,
    final ResponseEvent event,
    final Message message
  ) 
  {
    this.scheme = scheme;
    this.action = action;
    this.event = event;
    this.message = message;
    
  }     //    ResponseEventAction Constructor.

  /** 
  * Performs the wrapped action, then discards the response message unless it
  * is routed and marks it non-persistent unless it is persisted.
  *  
  * @param context object TrackingActionContext
  * @exception com.welsavel.rhapsody.messagetracking.actions.TrackingActionFailedException
  * @exception java.lang.InterruptedException
  */
   public void perform
   (
      final TrackingActionContext context
   )
      throws
      TrackingActionFailedException,
      InterruptedException
   {
      action.perform(context);

      if ( !TrackingActionFactory.getScheme(scheme).isRouteResponseMessages() )
       {
         new DiscardMessageAction(event).perform(context);
       }
       if ( !TrackingActionFactory.getScheme(scheme).isPersistResponseMessages() )
       {
         message.setPersistent(false);
       }

   }
} //    ResponseEventAction class.
