package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

class MessageIdRegistrarLoader extends DBAccess
{
  private final SMEMsgRegistrar registrar;

  MessageIdRegistrarLoader(final SMEMsgRegistrar registrar)
  {
    super();

    this.registrar = registrar;
  }

  public Object execute(final DBConnection conn) throws SQLException
  {
    final String sql = decode("");
    final ResultSet msgIdRS = conn.executeQuery(sql);

    if(msgIdRS.next()) {
      // Writes under the registrar's ID lock, so code synchronizing on that same lock sees the
      // sequence either before or after the update, never midway.
      synchronized(SMEMsgRegistrar.getIdLock(registrar)) {
        SMEMsgRegistrar.setIdSequence(registrar, msgIdRS.getLong(1));
      }
    }

    final String sequenceRowSql
      = decode("");
    final ResultSet seqIdRS = conn.executeQuery(sequenceRowSql);

    if (seqIdRS.next()) {
      // A different lock from the ID sequence, so the two values are set independently, not as one
      // atomic pair.
      synchronized(SMEMsgRegistrar.getTypeCounterLock(registrar)) {
        SMEMsgRegistrar.setSequenceNumber(registrar, seqIdRS.getLong(1));
      }
    }

    return null;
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
            key = 61;
            break;
          case 1:
            key = 93;
            break;
          case 2:
            key = 100;
            break;
          case 3:
            key = 50;
            break;
          default:
            key = 10;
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
