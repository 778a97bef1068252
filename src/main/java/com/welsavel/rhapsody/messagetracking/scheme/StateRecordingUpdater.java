package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdater;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

/**
* <p>
* {@link TrackingStateUpdater} implementation that wraps an existing
* {@link TrackingStateUpdater} such that each state update is pushed
* onto a stack.
* </p>
*/
class StateRecordingUpdater
 implements TrackingStateUpdater 
{
   private final TrackingStateUpdater updater;
   private final RecordingActionContext context;

   StateRecordingUpdater
   (
      final RecordingActionContext context,
      final TrackingStateUpdater updater
   )
      throws
      InterruptedException,
      TrackingPersistenceException
   {
      this.context = context;
      this.updater = updater;
   } // StateRecordingUpdater constructor.

   // delegate to the wrapped updater and then push the updated state onto
   // the stack of the surrounding RecordingActionContext
   //
   public void 
   updateState
   (
      final TrackingState state
   )
      throws
      TrackingPersistenceException,
      InterruptedException
   {
      updater.updateState(state);
      RecordingActionContext.getStack(context).push(state);

   } // updateState method

   // delegate the getUpdateStateLock() invocation to the wrapped updater
   //
   public Object 
   getUpdateStateLock
   (
      final long timeout
   )
      throws
      InterruptedException
   {
      return updater.getUpdateStateLock(timeout);

   } // getUpdateStateLock method

   // delegate the releaseUpdateStateLock() invocation to the wrapped updater
   //
   public void 
   releaseUpdateStateLock
   (
      final Object lock
   )
   {
      updater.releaseUpdateStateLock(lock);

   } // releaseUpdateStateLock method
}
