/*
 * Process-wide singleton that opens JDBC connections through DriverManager and wraps each one in a
 * DebugConnection. Each wrapper receives the debug flag as it stands at the moment the connection
 * is opened, along with the shared logger. initialize reads the flag from the configuration and
 * falls back to false; setDebugMode can change it later.
 */
package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.debug.DebugConnection;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class RhapsodyDriverManager {
  /**
   * The logger is fetched once, when the single instance is built, so every connection handed out
   * receives the same logger.
   */
  private Logger logger = LogManager.getInstance().getLogInstance(decryptString(""));

  private boolean debugMode;

  public static final String DEBUG_MODE_KEY = "";
  public static final boolean DEFAULT_DEBUG_MODE = false;

  /**
   * Created eagerly when the class loads, so getInstance needs no locking and always returns this
   * object.
   */
  private static final RhapsodyDriverManager instance = new RhapsodyDriverManager();

  private RhapsodyDriverManager() {
  }

  public static RhapsodyDriverManager getInstance() {
    return instance;
  }

  public boolean initialize(Configuration configuration) {
    debugMode = configuration.getAsboolean(decryptString(""), DEFAULT_DEBUG_MODE);

    return true;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  public boolean isDebugMode() {
    return debugMode;
  }

  public Connection getConnection(String url) throws SQLException {
    Connection connection = DriverManager.getConnection(url);
    DebugConnection result = new DebugConnection(connection, debugMode);
    // When no logger was obtained, the wrapper is returned without setLogger being called.
    if (logger != null)
      result.setLogger(logger);
    return result;
  }

  public Connection getConnection(String url, Properties info) throws SQLException {
    Connection connection = DriverManager.getConnection(url, info);
    DebugConnection result = new DebugConnection(connection, debugMode);
    if (logger != null)
      result.setLogger(logger);
    return result;
  }

  public Connection getConnection(String url, String user, String password)
    throws SQLException {
    Connection connection = DriverManager.getConnection(url, user, password);
    DebugConnection result = new DebugConnection(connection, debugMode);
    if (logger != null)
      result.setLogger(logger);
    return result;
  }

  /**
   * Each character is XOR-ed with the five-character key, cycling through the key by position.
   */
  private static String decryptString(String to) {
    char ac[] = to.toCharArray();
    for (int i = 0; i < ac.length;)
      ac[i] ^= "lHkL1"
        .charAt(i++ % 5);

    return new String(ac);
  }

}
