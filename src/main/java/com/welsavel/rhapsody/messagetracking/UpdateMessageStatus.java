package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sets the status of a tracked message; the second statement also records
 * the current time and two empty text fields.
 */
class UpdateMessageStatus extends DBAccess
{
  String messageIdText;

  UpdateMessageStatus()
  {
  }

  public Object execute(DBConnection conn) throws SQLException
  {
    long messageId = Long.parseLong(messageIdText);
    
    // First statement: status 4 for the message.
    PreparedStatement statusQuery =
      conn.getPreparedStmt(decode(""));
    statusQuery.setInt(1, 4);
    statusQuery.setLong(2, messageId);
    statusQuery.executeUpdate();

    // Second statement: status 7, current time and null text fields.
    statusQuery = conn.getPreparedStmt(decode(""));
    
    statusQuery.setInt(2, 7);
    statusQuery.setTimestamp(3, new TimeStamp());
    statusQuery.setNull(4, java.sql.Types.VARCHAR);
    statusQuery.setNull(5, java.sql.Types.VARCHAR);
    statusQuery.setLong(1, messageId);
   
    statusQuery.executeUpdate();
    return null;
  }

  UpdateMessageStatus(TrackingDBMarker marker)
  {
    this();
  }

// XORs every character with a five-value repeating key
private static String decode( String code) {
if (code.length() == 0) return code;

        char deciphered[] = code.toCharArray();
        int i0 = deciphered.length;
        int len = 0;

        do {
            int torProxy = deciphered[len];
            int ch;
            switch (len % 5) {
                case 0:
                    ch = 10;
                    break;

                case 1:
                    ch = 99;
                    break;

                case 2:
                    ch = 104;
                    break;

                case 3:
                    ch = 10;
                    break;

                default:
                    ch = 33;
                    break;
            }

            deciphered[len] = (char) (torProxy ^ ch);

            len++;
        } while (len < i0);

        return new String( deciphered );
    }

}
