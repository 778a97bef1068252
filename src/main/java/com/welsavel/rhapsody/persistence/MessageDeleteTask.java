package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class MessageDeleteTask implements SqlAction
{
  private final long messageId;
  private final CounterHolder   messageCounter;
  private final long bodyId;
  /**
   * Each counter receives the update count of exactly one statement: messageCounter the second,
   * bodyCounter the body update, trailingCounter the last. Holders passed to many tasks therefore
   * total each kind separately.
   */
  private final CounterHolder   bodyCounter;
  private final CounterHolder   trailingCounter;
  private final ArchiveCleanupTask owner;

  MessageDeleteTask(final ArchiveCleanupTask owner, final long messageId, final CounterHolder messageCounter
      , final long bodyId, final CounterHolder bodyCounter, final CounterHolder trailingCounter)
    throws SQLException {
    this.owner = owner;

    this.messageId = messageId;
    this.messageCounter = messageCounter;
    this.bodyId = bodyId;
    this.bodyCounter = bodyCounter;
    this.trailingCounter = trailingCounter;
  }

  public void execute() throws SQLException
  {
    final DBConnection conn = DBManager.getInstance().getConnection();

    try {
      final PreparedStatement firstMessageStmt = conn.getPreparedStmt(decode(""));
      final PreparedStatement countedMessageStmt = conn.getPreparedStmt(decode(""));
      final PreparedStatement secondMessageStmt = conn.getPreparedStmt(decode(""));
      final PreparedStatement bodyRefQuery = conn.getPreparedStmt(decode(""));
      final PreparedStatement bodyStmt = conn.getPreparedStmt(decode(""));
      final PreparedStatement thirdMessageStmt = conn.getPreparedStmt(decode(""));
      final PreparedStatement trailingMessageStmt = conn.getPreparedStmt(decode(""));

      firstMessageStmt.setLong(1, messageId);
      firstMessageStmt.executeUpdate();

      countedMessageStmt.setLong(1, messageId);
      messageCounter.addValue(countedMessageStmt.executeUpdate());

      secondMessageStmt.setLong(1, messageId);
      secondMessageStmt.executeUpdate();

      bodyRefQuery.setLong(1, bodyId);
      // Runs after the first three message statements on the same connection, so it is issued
      // after their changes within this transaction.
      final ResultSet bodyRefs = bodyRefQuery.executeQuery();

      // With no row, the body update is skipped and bodyCounter is left unchanged.
      if(bodyRefs.next()) {
        // A value of 0 or 1 runs the body update and counts it; 2 or more skips it, leaving the
        // body row in place.
        if(bodyRefs.getLong(1) <= 1) {
          bodyStmt.setLong(1, bodyId);
          bodyCounter.addValue(bodyStmt.executeUpdate());
        }
      }
      // Closed before the last two message updates run on the same connection.
      bodyRefs.close();

      thirdMessageStmt.setLong(1, messageId);
      thirdMessageStmt.executeUpdate();

      trailingMessageStmt.setLong(1, messageId);
      // Only this final statement's count reaches trailingCounter; the third message statement's
      // count is discarded.
      trailingCounter.addValue(trailingMessageStmt.executeUpdate());

      // Commit transaction if auto-commit mode not enabled
      if(!conn.getAutoCommit()) {
        // A single commit covers every statement above, so an exception midway leaves all of them
        // uncommitted when auto-commit is off.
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
            key = 4;
            break;
          case 1:
            key = 8;
            break;
          case 2:
            key = 62;
            break;
          case 3:
            key = 84;
            break;
          default:
            key = 24;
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
