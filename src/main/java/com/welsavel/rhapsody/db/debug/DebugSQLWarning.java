package com.welsavel.rhapsody.db.debug;

import java.sql.SQLWarning;

/**
 * DebugSQLWarning is a subclass of SQLWarning and implements DebuggableSQLException.
 * DebugSQLWarning allows the user to retreive a reference to the failed
 * Statement and the failed Connection.
 */
public class DebugSQLWarning
    extends SQLWarning
    implements DebuggableSQLException {
  private DebugStatement failedStatement;
  private DebugConnection failedConnection;

  private final static String separator = decodeText("").length() == 0 ? "" :
      System.getProperty(decodeText(""));

  /**
   * Constructor for DebugSQLWarning.  Requires the original SQLWarning
   * and a reference to a DebugStatement.
   * @param exception The SQLWarning that was raised by a debugged Statement.
   * @param statement The DebugStatement that was the source of the
   *                  SQLWarning.
   */
  public DebugSQLWarning(SQLWarning exception, DebugStatement statement) {

    super(buildMessage(exception, statement), exception.getSQLState(),
          exception.getErrorCode());
    this.failedStatement = statement;
    this.initCause(exception);
  }

  /**
   * Constructor for DebugSQLWarning.  Requires the original SQLWarning
   * and a reference to a DebugConnection.
   * @param exception The SQLWarning that was raised by a debugged Connection.
   * @param connection The DebugConnection that was the source of the
   *                   SQLWarning.
   */
  public DebugSQLWarning(SQLWarning exception,
                         DebugConnection connection) {

    super(buildMessage(exception, connection), exception.getSQLState(),
          exception.getErrorCode());
    this.failedConnection = connection;
    this.initCause(exception);
  }

  /**
   * Helper method to build the message passed to super().
   * @param exception The original SQLWarning.
   * @param source The DebugStatement or DebugConnection that was the
   *               source of the SQLWarning.
   */
  private static String buildMessage(SQLWarning exception, Object source) {
    return new StringBuffer().append(exception.getMessage()).append(separator).
        append(source.toString()).toString();
  }

  /**
   * Method getFailedStatement.
   * @return DebugStatement
   */
  public DebugStatement getFailedStatement() {
    return failedStatement;
  }

  /**
   * Method getFailedConnection
   * @return DebugConnection
   */
  public DebugConnection getFailedConnection() {
    return failedConnection;
  }

  private static String decodeText(String x) {if (x.length() == 0) return x;  final char[] chars = x.toCharArray(); for (int cv = 0, len = chars.length; (len > 0) ? cv < len : cv <= len; cv++) { if (0 == cv % 5) chars[cv] ^= 20; else if (1 == cv % 5) chars[cv] ^= 73; else if (2 == cv % 5) chars[cv] ^= 64; else if (3 == cv % 5) chars[cv] ^= 80; else chars[cv] ^= 124; } return new String(chars); }
}
