/*
 * Looks up a single integer key for a name. execute binds lookupName as the only parameter of a
 * prepared query and returns the first column of the first matching row as an Integer, or null
 * when nothing matches. lookupName must be set before execute runs.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class FindTrackingId extends DBAccess
{
  String lookupName;

  FindTrackingId()
  {
  }

  public Object execute(DBConnection conn) throws SQLException
  {
    PreparedStatement ownerQuery =
      conn.getPreparedStmt(decode(""));
    ownerQuery.setString(1, lookupName);
    ResultSet rs = ownerQuery.executeQuery();
    // Absence is reported as null here, whereas the get-or-create lookups report it as -1.
    Integer key = null;
    if (rs.next())
    {
      // Only the first row is read; any further matching rows are ignored.
      key = new Integer(rs.getInt(1));
    }
    rs.close();
    return key;
  }

  FindTrackingId(TrackingDBMarker marker)
  {
    this();
  }

// XORs every character with a five-value repeating key
private static String decode( String s )
{
    // Uses the same index-mod-5 XOR scheme as the other classes, with its own key values; empty
    // input is returned before the do-while touches index 0.
    if (s.length() == 0) return s;
    char[] msg = s.toCharArray();
    int len = msg.length;
    int i = 0;

    do
      {
        char ch = msg[i];

        int temp;

        switch (i % 5)
          {
          case 0:
            temp = 45;
            break;
          case 1:
            temp = 80;
            break;
          case 2:
            temp = 81;
            break;
          case 3:
            temp = 80;
            break;
          default:
            temp = 43;
          }

        msg[i] = (char)(ch ^ temp);

        i++;
      }
    while (i < len);

    return new String( msg );
}

}
