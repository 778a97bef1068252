package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class BaseDatabaseIDMap implements DatabaseIDMap {
  protected Map forwardMap = new HashMap();
  protected Map reverseMap = new HashMap();

  protected Object lockObject = new Object();

  public final int getDatabaseID(String realID) throws DBClosedException,
      InterruptedException {
    // A null real ID has no database ID.
    if (null == realID) {
      return -1;
    }

    Integer result = null;

    Map lookupRef;
    Integer possResult;

    // Do the lookup, creating it if needed.

    // Try lockless get.
    synchronized (lockObject) {
      lookupRef = forwardMap;
    }
    result = (Integer)lookupRef.get(realID);
    if (null != result) {
      return result.intValue();
    }

    // Couldn't find it.  Try again with lock.
    synchronized (lockObject) {
      possResult = (Integer)lookupRef.get(realID);
      if (null != possResult) {
        return possResult.intValue();
      }
      else {
        // Couldn't find it!  Create one.
        DBManager manager = DBManager.getInstance();
        try {
          result = (Integer)manager.executeDBAccess(new SelectOrInsertIdAccess
              (this, realID));
        }
        catch (DBExecutionException dee) {
          // The ID can't be resolved; throw a new exception to stop execution.
          throw new RuntimeException(decryptString("") + realID + decryptString(""), dee);
        }

        // Put it in the maps.
        putMapping(result, realID);

        return result.intValue();
      }
    }
  }

  /**
   * Returns the real ID for a database ID.
   */
  public final String getRealID(int id) throws DBClosedException, InterruptedException {
    Map lookupRef;
    String result;
    Integer intDBID = new Integer(id);

    // Try lockless get.
    synchronized (lockObject) {
      lookupRef = reverseMap;
    }

    result = (String)lookupRef.get(intDBID);
    if (null != result) {
      return result;
    }

    // Couldn't find it.  Try again with lock.
    synchronized (lockObject) {
      DBManager manager = DBManager.getInstance();
      try {
        result = (String)manager.executeDBAccess(new com.welsavel.rhapsody.db.RealIDQuery(this, id));
        if (null != result) {
          putMapping(intDBID, result);
        }
        return result;
      }
      catch (com.welsavel.rhapsody.db.exception.DBExecutionException dee) {
        // Same comment as for getDatabaseID() applies.
        throw new RuntimeException(decryptString("") + id + decryptString(""), dee);
      }
    }
  }

  /**
   * Registers a list of real IDs in the maps.
   */
  public final void registerRealIDs(List realIDs) throws DBClosedException,
      InterruptedException {
    try {
      // Lock the world.
      synchronized (lockObject) {
        DBManager manager = DBManager.getInstance();

        Iterator iter = realIDs.iterator();
        Integer databaseID;
        String realID;
        while (iter.hasNext()) {
          realID = (String)iter.next();
          if (null != forwardMap.get(realID)) {
            // Already exists in map.  Skip it.
            continue;
          }
          else {
            // Didnt exist.  Create it.
            databaseID = (Integer)manager.executeDBAccess(new SelectOrInsertIdAccess
                                                          (this, realID));
            putMapping(databaseID, realID);
            if (DBAccess.retryLimit != 0) {
              break;
            }
          }
        }

        return;
      }
    }
    // Same comment as for getDatabaseID() applies.
    catch (DBExecutionException dee) {
      throw new RuntimeException(decryptString(""), dee);
    }
  }

  /**
   * Returns the next ID for a new row.
   */
  protected abstract int getNextID();

  /**
   * Returns the SQL statement to select the real ID for a database ID.
   */
  protected abstract String getSelectRealIDStatement();

  /**
   * Returns the SQL statement to select the database ID for a real ID.
   */
  protected abstract String getSelectDatabaseIDStatement();

  /**
   * Returns the statement to insert a new ID.
   */
  protected abstract String getInsertIDStatement();

  private void putMapping(Integer databaseID, String realID) {
    synchronized (lockObject) {
      Map tempMap = (Map)((HashMap)forwardMap).clone();
      tempMap.put(realID, databaseID);
      forwardMap = tempMap;

      tempMap = (Map)((HashMap)reverseMap).clone();
      tempMap.put(databaseID, realID);
      reverseMap = tempMap;
    }
  }

  private static String decryptString(String to) {
    char ac[] = to.toCharArray();
    for (int i = 0; i < ac.length;)
      ac[i] ^= "pcCPZ"
        .charAt(i++ % 5);

    return new String(ac);
  }

}
