package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.RhapsodyComponentController;
import com.welsavel.rhapsody.messagetracking.TrackedMessageResender;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingResendDelayTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingResponseTimeoutListenerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdateSynchronizer;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdater;

/**
* <p>
* {@link TrackingActionContext} implementation that simply delegates to
* the wrapped context, so that subclasses only override what they change.
* </p>
*/
class DelegatingActionContext
  implements TrackingActionContext 
{

   final TrackingActionContext context;
   private final TrackingActionFactory scheme;

   public 
   DelegatingActionContext
   (
      final TrackingActionFactory scheme,
      final TrackingActionContext context
   )
   {
      this.scheme = scheme;
      this.context = context;
   } // DelegatingActionContext constructor.

   // Delegate getTrackingStateUpdater method.
   //
   public TrackingStateUpdater 
   getTrackingStateUpdater()
   {
      return context.getTrackingStateUpdater();
   } // getTrackingStateUpdater method

   // Delegate getTrackingAuditEventRegistrar method.
   //
   public TrackingAuditEventRegistrar 
   getTrackingAuditEventRegistrar()
   {
      return context.getTrackingAuditEventRegistrar();
   } // getTrackingAuditEventRegistrar method

   // Delegate getTrackingListenerRegistrar method.
   //
   public TrackingListenerRegistrar 
   getTrackingListenerRegistrar()
   {
      return context.getTrackingListenerRegistrar();
   } // getTrackingListenerRegistrar method

   // Delegate getTrackedMessageResender method.
   //
   public TrackedMessageResender 
   getTrackedMessageResender()
   {
      return context.getTrackedMessageResender();
   } // getTrackedMessageResender method

   // Delegate getTrackingResponseTimeoutListenerRegistrar method.
   //
   public TrackingResponseTimeoutListenerRegistrar 
   getTrackingResponseTimeoutListenerRegistrar()
   {
      return context.getTrackingResponseTimeoutListenerRegistrar();
   } // getTrackingResponseTimeoutListenerRegistrar method

   // Delegate getTrackingResendDelayTimeoutListenerRegistrar method.
   //
   public 
   TrackingResendDelayTimeoutListenerRegistrar 
   getTrackingResendDelayTimeoutListenerRegistrar()
   {
      return context.getTrackingResendDelayTimeoutListenerRegistrar();
   } // getTrackingResendDelayTimeoutListenerRegistrar method

   // Delegate getRhapsodyComponentController method.
   //
   public RhapsodyComponentController 
   getRhapsodyComponentController()
   {
      return context.getRhapsodyComponentController();
   } // getRhapsodyComponentController method
   
   // Delegate getTrackingStateUpdateSynchronizer method.
   //
   public TrackingStateUpdateSynchronizer 
   getTrackingStateUpdateSynchronizer()
   {
      return context.getTrackingStateUpdateSynchronizer();
   } // getTrackingStateUpdateSynchronizer method
}
