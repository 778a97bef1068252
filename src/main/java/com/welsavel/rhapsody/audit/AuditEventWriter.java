/*
 * Wraps the writing of one audit event as a DBAccess: execute hands its manager, its event and the
 * supplied connection to the static AuditManager.writeEvent and returns null, letting SQLException
 * and DBExecutionException propagate.
 */
package com.welsavel.rhapsody.audit;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.sql.SQLException;

/**
 * Database access that writes one audit event on behalf of the
 * {@link AuditManager}.
 */
class AuditEventWriter extends DBAccess {

   private final AuditManager manager;
   private final AuditEventData event;

   AuditEventWriter(final AuditManager manager, final AuditEventData event) {
      this.manager = manager;
      this.event = event;
   }

   public Object execute(final DBConnection connection)
         throws SQLException, DBExecutionException {
      AuditManager.writeEvent(manager, event, connection);
      return null;
   }
}
