package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class MessageLoader extends DBAccess
{
  private final long    messageId;
  private final boolean loadBody;
  private final DBMessageStore owner;

  MessageLoader(final DBMessageStore owner, final long messageId, final boolean loadBody)
  {
    super();

    this.owner = owner;
    this.messageId = messageId;
    this.loadBody = loadBody;
  }

  public Object execute(final DBConnection conn) throws SQLException
  {
    final String sql = decode("");

    final PreparedStatement stmt = conn.getPreparedStmt(sql);
    stmt.setLong(1, messageId);

    final ResultSet rs = stmt.executeQuery();
    try {
      // A missing message yields null rather than an exception, so callers must check for it.
      if(!rs.next()) {
        return null;
      }

      Message m = null;

      if(loadBody) {
        try {
          m = DBMessageStore.readMessage(this.owner, rs);
        }
        catch(final IOException ex) {
          final String errorMessage = decode("");
          throw new PersistenceException(errorMessage, ex);
        }
      }
      else {
        // Read the message row, then fetch its body separately
        try {
          final MessageBody body = new SimpleMessageBody();
          m = DBMessageStore.readMessageWithBody(this.owner, rs, body);

          // Now read in the body data
          final long messageBodyId = rs.getLong(2);
          // The nested loader runs its own query while rs is still open on this connection. It
          // drops the first 8 stored bytes and throws if the body row is missing.
          final byte[] rawBody = (byte[]) new MessageBodyLoader(messageBodyId).execute(conn);

          m.writeBody(rawBody);
          // Any IOException from reading the row, writeBody or commitWrite is wrapped in a
          // PersistenceException by the catch below.
          m.commitWrite();
        }
        catch(final IOException ex) {
          final String errorMessage = decode("");
          throw new PersistenceException(errorMessage, ex);
        }
      }

      // There *should* only be one message with the supplied ID
      if(rs.next()) {
        throw new PersistenceException(decode(""));
      }

      return m;
    }
    finally {
      rs.close();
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
            key = 63;
            break;
          case 1:
            key = 115;
            break;
          case 2:
            key = 16;
            break;
          case 3:
            key = 97;
            break;
          default:
            key = 78;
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
