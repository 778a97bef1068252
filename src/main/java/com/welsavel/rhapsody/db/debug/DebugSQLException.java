package com.welsavel.rhapsody.db.debug;

import java.sql.SQLException;

/**
 * DebugSQLException is a subclass of SQLException and implements DebuggableSQLException.
 * DebugSQLException allows the user to retreive a reference to the failed
 * Statement and the failed Connection.
 */
public class DebugSQLException
    extends SQLException
    implements DebuggableSQLException {

  private DebugStatement failedStatement;
  private DebugConnection failedConnection;

  private final static String separator = decodeText("").length() == 0 ? "" :
      System.getProperty(decodeText(""));

  /**
   * Constructor for DebugSQLException.  Requires the original SQLException
   * and a reference to a DebugStatement.
   * @param exception The SQLException that was thrown by a debugged Statement.
   * @param statement The DebugStatement that was the source of the
   *                  SQLException.
   */
  public DebugSQLException(SQLException exception, DebugStatement statement) {

    super(buildMessage(exception, statement), exception.getSQLState(),
          exception.getErrorCode());
    this.failedStatement = statement;

    this.setNextException(exception.getNextException());
    this.initCause(exception);
  }

  /**
   * Constructor for DebugSQLException.  Requires the original SQLException
   * and a reference to a DebugConnection.
   * @param exception The SQLException that was thrown by a debugged Connection.
   * @param connection The DebugConnection that was the source of the
   *                   SQLException.
   */
  public DebugSQLException(SQLException exception,
                           DebugConnection connection) {

    super(buildMessage(exception, connection), exception.getSQLState(),
          exception.getErrorCode());
    this.failedConnection = connection;

    this.setNextException(exception.getNextException());
    this.initCause(exception);
  }

  /**
   * Helper method to build the message passed to super().
   * @param exception The original SQLException.
   * @param source The DebugStatement or DebugConnection that was the
   *               source of the SQLException.
   */
  private static String buildMessage(SQLException exception, Object source) {
    return new StringBuffer().append(exception.getMessage())
        .append(separator).append(source.toString()).toString();
  }

  /**
   * Method getFailedStatement
   * @return   a DebugStatement
   */
  public DebugStatement getFailedStatement() {
    return failedStatement;
  }
  /**
   * Method getFailedConnection
   * @return   a DebugConnection
   */
  public DebugConnection getFailedConnection() {
    return failedConnection;
  }

  private static String decodeText(String x) {if (x.length() == 0) return x;  final char[] chars = x.toCharArray(); for (int cv = 0, len = chars.length; (len > 0) ? cv < len : cv <= len; cv++) { if (0 == cv % 5) chars[cv] ^= 8; else if (1 == cv % 5) chars[cv] ^= 113; else if (2 == cv % 5) chars[cv] ^= 50; else if (3 == cv % 5) chars[cv] ^= 85; else chars[cv] ^= 89; } return new String(chars); }
}
