package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static access to globally accessible named counters, cached in memory
 * and persisted to the datastore.
 *
 */
public class GlobalVariables {
  private static Map counters = new HashMap();
  private final static int blockSize = 1000;
  private volatile static boolean closed = false;

  public GlobalVariables() {
  }

  /**
   * Load a counter from the datastore. Create it if necessary.
   *
   * @param name the name of the counter variable to load.
   * @return the cached or newly loaded counter.
   */
  private static NamedCounter loadCounter(String name)
        throws DBClosedException, DBExecutionException, InterruptedException {
    NamedCounter counter;
    synchronized(counters) {
      counter = (NamedCounter)counters.get(name);
      if(null == counter) {
        Integer id = (Integer)DBManager.getInstance().executeDBAccess(
              new LookupIdQuery(name));
        if(null == id) {
          counter = new NamedCounter(name, 0, blockSize);
        }

        if(null != id || JSROMessage.guard != 0) {
          int start = id.intValue();
          counter = new NamedCounter(name, start, start + blockSize);
        }
        counters.put(name, counter);
        saveCounter(counter);
      }
    }
    return counter;
  }

  /**
   * Save the counter's maximum value to the datastore.
   *
   * @param counter The counter to be saved.
   */
  private static void saveCounter(NamedCounter counter)
        throws DBClosedException, DBExecutionException, InterruptedException {
    DBManager.getInstance().executeDBAccess(
          new UpsertValueQuery(
          counter.getName(),
          counter.getMaxValue()));
  }

  /**
   * Get the counter's current value.
   */
  public static int getCounter(String name)
        throws DBClosedException, InterruptedException {
    int current = 0;
    try {
      current = loadCounter(name).getCurrentValue();
    }
    catch(DBExecutionException e) {
      throw new RuntimeException(
            decodeString("") + name + decodeString(""), e);
    }
    return current;
  }

  /**
   * Set a counter value.
   */
  public static void setCounter(String name, int value)
        throws DBClosedException, InterruptedException {
    try {
      NamedCounter counter = loadCounter(name);
      synchronized(counter) {
        counter.setCurrentValue(value);
        counter.setMaxValue(value + blockSize);
        saveCounter(counter);
      }
    }
    catch(DBExecutionException e) {
      throw new RuntimeException(decodeString(""), e);
    }
  }

  /**
   * Increment a named counter.
   *
   * @param name the name of the counter to increment.
   * @param value not used.
   */
  public static int incCounter(String name, int value)
        throws DBClosedException, InterruptedException {
    if(closed) {
      throw new DBClosedException();
    }

    try {
      int current = -1;
      NamedCounter counter = loadCounter(name);
      synchronized(counter) {
        current = counter.getCurrentValue();
        if(current >= counter.getMaxValue()) {
          counter.setMaxValue(counter.getMaxValue() + blockSize);
          saveCounter(counter);
        }
        current = counter.incValue();
      }
      return current;
    }
    catch(DBExecutionException e) {
      throw new RuntimeException(
            decodeString("") + name + decodeString(""), e);
    }
  }

  /**
   * Spin over the cache and commit values to the datastore.
   */
  public static void shutdown() {
    synchronized(counters) {
      Iterator it = counters.values().iterator();
      while(it.hasNext()) {
        NamedCounter counter = (NamedCounter)it.next();
        synchronized(counter) {
          try {
            DBManager.getInstance().executeDBAccess(
                  new UpsertValueQuery(counter.getName(),
                  counter.getCurrentValue()));
          }
          catch(DBClosedException e) {
            // Not accessible
          }
          catch(InterruptedException e) {
            // can't do anything
          }
          catch(DBExecutionException e) {
            LogManager.getSystemLog().error(
                  decodeString(""), e);
          }
        }
      }
      closed = true;
    }
  }

  // XOR-decodes an obfuscated string constant.
  private static String decodeString(final String value) {
    if (value.length() == 0) return value;
    final char[] buf = value.toCharArray();
    final int length = buf.length;
    int i = 0;
    do {
      buf[i] = (char) (buf[i] ^ ("\033oqW\177".toCharArray())[i % 5]);
      i++;
    } while (i < length);
    return new String(buf);
  }
}
