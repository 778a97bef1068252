package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class MessageBodyDeleteTask implements SqlAction
{
  private final long messageId;
  /**
   * Accumulator that may be shared by several tasks; each execute adds the third statement's
   * update count, so the holder sums counts across tasks.
   */
  private final CounterHolder   counter;
  private final ArchiveCleanupTask owner;

  MessageBodyDeleteTask(final ArchiveCleanupTask owner, final long messageId, final CounterHolder counter)
    throws SQLException
  {
    this.owner = owner;

    this.messageId = messageId;
    this.counter = counter;
  }

  public void execute() throws SQLException
  {
    final DBConnection conn = DBManager.getInstance().getConnection();

    try {
      final PreparedStatement firstStatement = conn.getPreparedStmt(decode(""));
      final PreparedStatement secondStatement = conn.getPreparedStmt(decode(""));
      final PreparedStatement countedStatement = conn.getPreparedStmt(decode(""));

      firstStatement.setLong(1, messageId);
      firstStatement.executeUpdate();

      secondStatement.setLong(1, messageId);
      secondStatement.executeUpdate();

      countedStatement.setLong(1, messageId);
      // Only this count is recorded; the first two statements' update counts are discarded.
      this.counter.addValue(countedStatement.executeUpdate());

      // Commit transaction if auto-commit mode not enabled
      if(!conn.getAutoCommit()) {
        // Reached only after all three updates succeed; if one throws, commit is skipped and the
        // connection is still released in finally.
        conn.commit();
      }
    }
    finally {
      DBManager.getInstance().releaseConnection(conn);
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
            key = 69;
            break;
          case 1:
            key = 72;
            break;
          case 2:
            key = 122;
            break;
          case 3:
            key = 59;
            break;
          default:
            key = 56;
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
