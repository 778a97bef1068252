package com.welsavel.rhapsody.audit;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database access that sets the {@link AuditManager}'s event counter past the
 * highest event identifier already stored.
 */
class AuditCounterIncrement extends DBAccess {

   /** Name of the SQL command that selects the highest stored event identifier. */
   static final String MAX_EVENT_ID_COMMAND = "";

   private final AuditManager manager;

   AuditCounterIncrement(final AuditManager manager) {
      this.manager = manager;
   }

   public Object execute(final DBConnection connection) throws SQLException {
      final ResultSet rs = connection.getPreparedStmt(MAX_EVENT_ID_COMMAND).executeQuery();
      try {
         final int highest = rs.next() ? rs.getInt(1) : 0;
         return new Integer(AuditManager.setEventCounter(manager, highest + 1));
      }
      finally {
         rs.close();
      }
   }
}
