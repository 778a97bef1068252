/*
 * Builds the list of tracked messages due for resending. execute maps the route name to its
 * database ID through DBManager's route map and runs a query bound to the cut-off time and that
 * ID, turning each row into a PendingMessage holding the message ID text, the stored JMS ID and
 * the resend count. routeName and olderThan must be set before execute runs. The static
 * trackingBypassed flag, read once per call, forces the route ID to -1 and stops the list after
 * its first row.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.util.TimeStamp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Return the tracked messages for a route that are older than a certain
 * point in time.
 */
class LoadMessagesToResend extends DBAccess
{
  String routeName;

  long olderThan;

  LoadMessagesToResend()
  {
  }

  public Object execute(DBConnection conn) throws SQLException,
      InterruptedException, DBClosedException
  {
    // The flag is read once, so a change during the query does not affect this call.
    boolean myb = MessageTrackingException.trackingBypassed;
    List toBeResent = new ArrayList();
    // -1 stays as the route ID when routeName is null.
    int routeIDAsInt = -1;

    if(routeName != null)
    {
      routeIDAsInt = DBManager.getInstance().getRouteMap().getDatabaseID(routeName);
      if (myb) routeIDAsInt = -1;
    }
    // The route ID is bound as a string, so the query compares text; the timestamp is built from
    // olderThan in milliseconds.
    PreparedStatement patQuery = conn.getPreparedStmt(decode(""));
    patQuery.setTimestamp(1, new TimeStamp(olderThan));
    patQuery.setString(2, Integer.toString(routeIDAsInt));

    ResultSet rs = patQuery.executeQuery();
    // Columns are read by position: 1 is the message ID text, 2 the JMS ID, 3 the resend count.
    while (rs.next())
    {
      String s = rs.getString(1);
      long jmsId = rs.getLong(2);
      int resendCount = rs.getInt(3);

      PendingMessage pendingMessage = new PendingMessage(s, jmsId, resendCount);

      toBeResent.add(pendingMessage);
      // In bypass mode at most one message is returned.
      if (myb) break;
    }

    // The list is never null; if no rows match, it is empty.
    return toBeResent;
    
  }

  LoadMessagesToResend(TrackingDBMarker marker)
  {
    this();
  }

// XORs every character with a five-value repeating key
private static String decode( String code)
        {
// Every character is XORed with a key value selected by index mod 5; empty input is returned
// before the do-while touches index 0.
if (code.length() == 0) return code;

          char enflt[] = code.toCharArray();
          int sz = enflt.length;
          int pos = 0;

          do {
              int erp = enflt[pos];
              int marvel;

              switch (pos % 5) {
                  case 0:
                      marvel = 76;
                      break;

                  case 1:
                      marvel = 50;
                      break;

                  case 2:
                      marvel = 66;
                      break;

                  case 3:
                      marvel = 110;
                      break;

                  default:
                      marvel = 98;
                      break;
              }

              enflt[pos] = (char) (erp ^ marvel);
              pos++;
          } while (pos < sz);

          return new String( enflt );
        }

}
