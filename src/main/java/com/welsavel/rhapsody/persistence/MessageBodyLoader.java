package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class MessageBodyLoader extends DBAccess
{
  private final long bodyId;

  MessageBodyLoader(final long bodyId)
  {
    this.bodyId = bodyId;
  }

  public Object execute(final DBConnection conn) throws SQLException
  {
    final String sql = decode("");

    final PreparedStatement stmt = conn.getPreparedStmt(sql);
    stmt.setLong(1, bodyId);

    final ResultSet bodies = stmt.executeQuery();

    try {
      if(!bodies.next()) {
        // A missing body throws MessageBodyNotFoundException, whereas MessageLoader returns null
        // for a missing message.
        throw new MessageBodyNotFoundException(decode("") + bodyId + decode(""));
      }

      final byte[] rawData = bodies.getBytes(1);

      // The first 8 bytes of the stored data are skipped
      final byte[] body = new byte[rawData.length - 8];
      // Example: a 108-byte stored value yields a 100-byte body copied from offset 8 onward.
      System.arraycopy(rawData, 8, body, 0, body.length);

      // Only one body should be returned per ID
      if(bodies.next()) {
        // Checked after the copy, so a duplicate ID throws instead of returning the first row's
        // data.
        throw new PersistenceException(decode(""));
      }

      return body;
    }
    finally {
      bodies.close();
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
            key = 54;
            break;
          case 1:
            key = 90;
            break;
          case 2:
            key = 103;
            break;
          case 3:
            key = 80;
            break;
          default:
            key = 79;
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
