/*
 * Resolves an owner/property pair to an integer ID and can create one. execute queries with
 * ownerName and propertyName and returns the first column of the first row found. With no row, it
 * either inserts a new row, using one more than MessageTrackingDB's resend count as the ID, and
 * returns the result of incrementing that shared static counter, or it returns -1. Set the three
 * fields before execute runs.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Either get the ID for the owner/property pair requested, or conditionally
 * create an ID if necessary.
 */
class GetOrCreateTrackingId extends DBAccess
{
  String ownerName;

  String propertyName;

  boolean createIfMissing;

  GetOrCreateTrackingId()
  {
  }

  public Object execute(DBConnection conn) throws SQLException
  {
    PreparedStatement ownerQuery =
      conn.getPreparedStmt(decode(""));
    ownerQuery.setString(1, ownerName);
    ownerQuery.setString(2, propertyName);
    ResultSet rs = ownerQuery.executeQuery();
    // Only the first row counts, so duplicate owner/property rows do not cause an error.
    if(rs.next())
      return new Integer(rs.getInt(1));

    else
    {
      if (createIfMissing)
      {
        // The insert binds the new ID as parameter 1, with owner and property at 2 and 3, an order
        // that differs from the query above.
        PreparedStatement ownerCreate =
          conn.getPreparedStmt(decode(""));
        ownerCreate.setString(2, ownerName);
        ownerCreate.setString(3, propertyName);
        // Example: with the counter at 41 the row gets 42; the returned value matches it only if
        // incrementResendCount yields the new value and no other caller moves the counter between
        // these two calls.
        ownerCreate.setInt(1, MessageTrackingDB.getResendCount() + 1);
        ownerCreate.execute();

        // increment static value
        return new Integer(MessageTrackingDB.incrementResendCount());
      }
      else
      {
        // -1 tells the caller that no ID exists and none was created.
        return new Integer(-1);
      }
    }
  }

  GetOrCreateTrackingId(TrackingDBMarker marker)
  {
    this();
  }

   // XORs every character with a five-value repeating key
   private static String decode( String code)
        {
// Each character is XORed with one of five key values picked by index mod 5; the length check
// keeps the do-while off an empty array.
if (code.length() == 0) return code;

            char temp[] = code.toCharArray();
            int len = temp.length;
            int j = 0;

            do {
                char sip = temp[j];
                int bye;
                switch (j % 5) {
                    case 0:
                        bye = 123;
                        break;

                    case 1:
                        bye = 81;
                        break;

                    case 2:
                        bye = 76;
                        break;

                    case 3:
                        bye = 117;
                        break;

                    default:
                        bye = 19;
                        break;
                }

                temp[j] = (char) (sip ^ bye);

                j++;
            } while (j < len);

            return new String( temp );
        }

}
