/*
 * Runs a prepared query on a DBConnection and turns each result row into a PersistedTrackingEntry,
 * returning them all in a list. Column 1 is read as the tracking id and column 2 as the queued
 * message id. Column 3 is an integer that the DatabaseIDMap given at construction maps back to a
 * communication point id string. The result set is closed in a finally block whether the loop ends
 * normally or throws, and an SQLException from closing is swallowed so it cannot replace the
 * original error.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DatabaseIDMap;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This DBAccess class loads tracked message meta info from the database
 */
class LoadTrackedMessagesQuery extends DBAccess {
  /**
   * Shared by every row of a run; used only to turn the stored integer in column 3 into a
   * communication point id.
   */
  private final DatabaseIDMap idMap;
  
  LoadTrackedMessagesQuery(DatabaseIDMap idMap) {
    this.idMap = idMap;
  }
  
  public Object execute(DBConnection conn) throws SQLException, IOException, DBExecutionException, InterruptedException, DBClosedException {
    // Starts as null so the finally block can tell whether executeQuery got far enough to return a
    // result set.
    ResultSet rset = null;
    List result;

    try {
      rset = conn.getPreparedStmt(decodeString("")).executeQuery();

      // Rows are added in the order the result set returns them; a query with no rows yields an
      // empty list, not null.
      result = new ArrayList();
      while (rset.next()) {
        long trackingId = rset.getLong(1);
        long queuedMessageId = rset.getLong(2);
        // Example: a row (42, 1001, 3) gives an entry with tracking id 42, message id 1001 and
        // whatever id string the map holds for 3.
        String commPointId = idMap.getRealID(rset.getInt(3));

        PersistedTrackingEntry entry = new PersistedTrackingEntry(trackingId, queuedMessageId, commPointId);

        result.add(entry);
      }
      return result;

    } finally {
      // Closing here also covers the case where getLong, getInt or getRealID throws partway
      // through the rows.
      if (rset != null) {
        try {
          rset.close();
        } catch (SQLException e) {
        }
      }
    }
  }

  
  /**
   * Uses the same per-index XOR scheme as DatabaseTrackingState.decodeString, with a different set
   * of five keys; for example index 6 gives 6 % 5 = 1, so key 0x14.
   */
  private static String decodeString(String str) {
    if (str.length() == 0) return str;
    char[] strChars = str.toCharArray();
    int strLen = strChars.length;
    
    boolean startDecode = (strLen > 1);

    int i = 0;
    
    do {
      if (startDecode) {
        if (i >= strLen) {
          return new String(strChars);
        }
        startDecode = false;
      }
      else {
        char[] _strChars = strChars;
        int tmpIndex = i;
        
        do {
          char strChar = _strChars[tmpIndex];
          int decodeKey;

          switch (i % 5) {
            case 0:
              decodeKey = 0x30;
              break;

            case 1:
              decodeKey = 0x14;
              break;

            case 2:
              decodeKey = 0x4c;
              break;

            case 3:
              decodeKey = 0x24;
              break;

            default:
              decodeKey = 0x53;
              break;
          }
          
          _strChars[tmpIndex] = (char)(strChar ^ decodeKey);
          
        } while (false);
        
        i++;
        
        if (strLen != 0) {
          startDecode = true;
        }
        else {
          startDecode = true;
          strChars = _strChars;
          tmpIndex = strLen;
        }
      }
    } while (true);
  }
}
