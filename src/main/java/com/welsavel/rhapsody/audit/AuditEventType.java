/*
 * Holds string constants for common audit event types; interface fields are implicitly public,
 * static and final, so callers read them directly from the type.
 */
package com.welsavel.rhapsody.audit;

/**
 * Commonly used audit event types.
 *
 */
public interface AuditEventType {
   final String MESSAGE_RECEIVED = "";

   final String MESSAGE_SENT = "";

   final String MESSAGE_ENTERED_ROUTE = "";

   final String MESSAGE_EXITED_ROUTE = "";

   final String MESSAGE_PROCESSED = "";
   
   final String MESSAGE_CHANGED = "";
 
   final String MESSAGE_REROUTED = "";

   final String COMMAND_RECEIVED = "";
}
