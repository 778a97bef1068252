package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class MessagePersistTask extends DBAccess
{
  private final DBMessageStore    owner;

  /**
   * Total write attempts for a new message, including the first, so at most four retries follow a
   * failure.
   */
  private final static int maxAssignIDAttempts = 5;

  MessagePersistTask(final DBMessageStore owner)
  {
    super();

    this.owner = owner;
  }

  protected void removeMessage(final Message msg, final DBConnection conn)
     throws SQLException, DBExecutionException
  {
    final String sql = decode("");
    final PreparedStatement stmt = conn.getPreparedStmt(sql);

    final TimeStamp ts = new TimeStamp();
    stmt.setTimestamp(1, ts);
    stmt.setLong(2, msg.getMessageID());

    final DBManager manager = DBManager.getInstance();

    try {
      manager.executeStatementWithErrorConversion(stmt);
    }
    catch(final DBConstraintViolationException ex) {
      // A constraint violation is only logged as a warning, with thread name and message ID, so
      // the calling save continues with its remaining steps.
      final String warning = decode("") + Thread.currentThread().getName()
                           + decode("")
                           + msg.getMessageID() + decode("");

      owner.log.warn(warning, ex);
    }
  }

  protected void addMessage(final Message msg, final long bodyId, final DBConnection conn)
    throws SQLException, InterruptedException, DBClosedException, DBExecutionException
  {
    // Queued before any update or write is attempted, so it is registered even when the steps
    // below throw.
    addCommitTask(new SetPersistedTask(this, msg));

    if(msg.hasBeenPersisted()) {
      DBMessageStore.getRegistrar(this.owner).updateMessage(conn, msg, bodyId);
    }
    else {
      // Each pass tries writeMessageRow once. Success breaks out; a violation on passes 0 to 3
      // logs a warning and assigns a new ID, and a violation on pass 4 ends in an exception.
      for(int resubmitCount = 0; resubmitCount < maxAssignIDAttempts; ++resubmitCount) {
        try {
          DBMessageStore.writeMessageRow(this.owner, conn, msg, bodyId);
          break;
        }
        catch(final DBConstraintViolationException ex) {

          // Check if this is the last pass.
          if((maxAssignIDAttempts - 1) == resubmitCount) {
            // Last pass reached: maxAssignIDAttempts 5 minus 1 equals resubmitCount 4, so the
            // error is logged and an SQLException is thrown.
            this.owner.log.error(decode("") + Thread.currentThread().getName()
                        + decode(""), ex);

            // Rethrow SQLException.
            if(ex.getNestedException() instanceof SQLException) {
              // The nested SQLException is rethrown unchanged when present; otherwise a new
              // SQLException carries the violation's string form.
              throw((SQLException)ex.getNestedException());
            }
            throw new SQLException(decode("") + ex);
          }

          // Log warning.
          final String warning = decode("") + Thread.currentThread().getName()
                               + decode("")
                               + msg.getMessageID() + decode("");
          // The replacement ID comes from the owning store's assignMessageID, not from the
          // registrar used by the re-ID step in the save tasks.
          this.owner.log.warn(warning, ex);

          // Will loop with new ID.
          this.owner.assignMessageID(msg);
        }
      }
    }
  }

  private static String decode(final String s)
  {
    if (s.length() == 0) return s;
    final char[] chars = s.toCharArray();
    final int length = chars.length;
    int pos = 0;
    int checkEnd;
    if(length <= 1) {
      checkEnd = 0;
    }
    else {
      checkEnd = 1;
    }
    while(true) {
      if(checkEnd != 0) {
        if(pos >= length) {
          return new String(chars);
        }
        checkEnd = 0;
        continue;
      }
      char[] target = chars;
      int index = pos;
      while(true) {
        final char c = target[index];
        int key;
        switch(pos % 5) {
          case 0:
            key = 7;
            break;
          case 1:
            key = 85;
            break;
          case 2:
            key = 127;
            break;
          case 3:
            key = 17;
            break;
          default:
            key = 58;
            break;
        }
        target[index] = (char)(c ^ key);
        pos++;
        if(length != 0) {
          checkEnd = 1;
          break;
        }
        target = chars;
        index = length;
      }
    }
  }
}
