/*
 * Resolves an owner, route, property and value combination to an integer key, optionally creating
 * it. execute queries with the four fields and returns the first column of the first row found. If
 * nothing is found and createIfMissing is set, it inserts a row keyed one above
 * MessageTrackingDB's response counter and returns the incremented counter. Otherwise it returns
 * -1.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Either get the ID for the property value pair requested, or conditionally
 * create an ID if necessary.
 */
class GetOrCreateTrackingKey extends DBAccess
{
  String ownerName;

  String routeName;

  String propertyName;

  String propertyValue;

  boolean createIfMissing;

  GetOrCreateTrackingKey()
  {
  }

  public Object execute(DBConnection conn) throws SQLException
  {
    // Query parameters 1 to 4 are owner, route, property and value, in that order.
    PreparedStatement ownerQuery =
        conn.getPreparedStmt(decode(""));
    ownerQuery.setString(1, ownerName);
    ownerQuery.setString(2, routeName);
    ownerQuery.setString(3, propertyName);
    ownerQuery.setString(4, propertyValue);

    ResultSet rs = ownerQuery.executeQuery();
    // Only the first matching row is used.
    if (rs.next())
    {
      return new Integer(rs.getInt(1));
    }
    else
    {
      if (createIfMissing) {
        // In the insert, parameter 1 is the new key and the four strings move to positions 2 to 5.
        PreparedStatement ownerCreate =
            conn.getPreparedStmt(decode(""));
        ownerCreate.setString(2, ownerName);
        ownerCreate.setString(3, routeName);
        ownerCreate.setString(4, propertyName);
        ownerCreate.setString(5, propertyValue);
        // Example: with the response counter at 9 the row is inserted as 10; this matches the
        // returned key only if incrementResponseCounter returns the new value and no other caller
        // changes it in between.
        ownerCreate.setInt(1, MessageTrackingDB.getResponseCounter() + 1);
        ownerCreate.execute();

        // increment static value
        int key = MessageTrackingDB.incrementResponseCounter();
        return new Integer(key);
      }
      else
      {
        // -1 means that no key exists and creation was not requested.
        return new Integer(-1);
      }
    }

  }

  GetOrCreateTrackingKey(TrackingDBMarker marker)
  {
    this();
  }

  	// XORs every character with a five-value repeating key
  	private static String decode( String code)
    {
// Character-wise XOR with a five-entry key cycled by index mod 5; the empty-string return keeps
// the do-while from reading index 0.
if (code.length() == 0) return code;

		char dataToDecode[] = code.toCharArray();
  		int len = dataToDecode.length;
  		int i1 = 0;

  		do {
  			int flt = dataToDecode[i1];
  			int timepass;
  			switch (i1 % 5) {
  			case 0:
  				timepass = ')';
  				break;

  			case 1:
  				timepass = '!';
  				break;

  			case 2:
  				timepass = 'U';
  				break;

  			case 3:
  				timepass = 'N';
  				break;

  			default:
  				timepass = 'd';
  				break;
  			}

  			dataToDecode[i1] = (char) (flt ^ timepass);
  			i1++;
  		} while (i1 < len);

  		return new String(dataToDecode);
  	}


}
