package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

final class SequenceIDMap extends BaseDatabaseIDMap {
  private int counter = 0;

  /**
   * Returns the next ID for a new row.
   */
  protected final synchronized int getNextID() {
    return ++counter;
  }

  /**
   * Returns the SQL statement to select the real ID for a database ID.
   */
  protected final String getSelectRealIDStatement() {
    return decryptString4("");
  }

  /**
   * Returns the SQL statement to select the database ID for a real ID.
   */
  protected final String getSelectDatabaseIDStatement() {
    return decryptString4("");
  }

  /**
   * Returns the statement to insert a new ID.
   */
  protected String getInsertIDStatement() {
    return decryptString4("");
  }

  public void init() throws DBClosedException, InterruptedException {
    try {
      // Lock the world.
      synchronized (lockObject) {
        DBManager manager = DBManager.getInstance();

        try {
          manager.executeDBAccess(new SourceMapLoadAccess(this));
        }
        catch (DBExecutionException dee) {
          // Same comment as for getDatabaseID() applies.
          throw new RuntimeException(decryptString4(""),dee);
        }
      }
    }
    catch (Throwable t) {
      throw t;
    }
  }

  static int setCounter(SequenceIDMap map, int counter) {
    map.counter = counter;
    return counter;
  }

  private static String decryptString4(String to) {
    char ac[] = to.toCharArray();
    for (int i = 0; i < ac.length;)
      ac[i] ^= "\032!u@j"
        .charAt(i++ % 5);

    return new String(ac);
  }

}
