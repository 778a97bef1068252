package com.welsavel.rhapsody.audit;

/**
 * Commonly used audit event parameter types.
 *
 */
public interface AuditEventParameterType {
   final String MESSAGE_ROUTED = "";

   final String COMMAND_PROCESSED = "";

   final String WARNING = "";
}
