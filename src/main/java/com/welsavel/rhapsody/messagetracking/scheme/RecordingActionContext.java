package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdater;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

import java.util.Stack;

/**
* <p>
* {@link TrackingActionContext} implementation that wraps another
* TrackingActionContext such that a stack of TrackingState objects is
* pushed upon the stack as the state of the surrounding message is
* updated during the course of TrackingAction execution.
* </p>
*/
class RecordingActionContext
   extends DelegatingActionContext
{
   private final SentEventTrackingAction owner;
   private final Stack stack;

   RecordingActionContext
   (
      final SentEventTrackingAction owner,
      final TrackingActionContext context,
      final Stack stack
   )
      throws
      InterruptedException,
      TrackingPersistenceException
   {
      super(SentEventTrackingAction.getScheme(owner), context);
      this.owner = owner;
      this.stack = stack;
   } // RecordingActionContext constructor.

   // Overrides super getTrackingStateUpdater method.
   // Delegates to the wrapped TrackingActionContext and then wraps the
   // returned TrackingStateUpdater object with a TrackingStateUpdater
   // that pushes updated states onto this context's state stack.
   //
   public TrackingStateUpdater 
   getTrackingStateUpdater()
   {
      try
      {
      TrackingStateUpdater stateUpdater = super.getTrackingStateUpdater();
      return new StateRecordingUpdater(this, stateUpdater);
      }
      catch ( Throwable thrown )
      {
         throw sneakyThrow(thrown);
      } // catch
   } // getTrackingStateUpdater method

   static Stack 
   getStack
   (
      final RecordingActionContext context
   )
   {
      return context.stack;
   } // getStack method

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
    
}
