package com.welsavel.rhapsody.db.debug;

import com.welsavel.rhapsody.log.Logger;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the Statement interface that delegates calls to
 * the wrapped Statement.  It keeps track of the Statement's last executed SQL,
 * it's batched SQL, the connection it was created from, etc...   As well as
 * having some debug features, the DebugStatement automatically converts
 * SQLException's into DebugSQLExceptions.
 */
public class DebugStatement
    implements Statement {
  private Statement delegate;
  private DebugConnection connection;

  private List batchedSql;
  private String lastExecutedSql;

  private boolean debugMode;

  /** Shared flag that alters batch logging and toString output. */
  public static boolean verbose;

  /**
   * Creates a new delegating Statement for the passed
   * Statement and DebugConnection.
   *
   * Note that the constructor is package-private.
   *
   * @param delegate The Statement to wrap.
   * @param connection The DebugConnection that created the Statement.
   */
  DebugStatement(Statement delegate, DebugConnection connection) {
    if (delegate == null) {
      throw new NullPointerException(decodeText(""));
    }

    if (connection == null) {
      throw new NullPointerException(decodeText(""));
    }

    this.delegate = delegate;
    this.connection = connection;
    this.debugMode = connection.isDebugMode();
  }

  /**
   * Returns the wrapped Statement for subclasses to use.
   * @return Statement
   */
  protected Statement getDelegate() {
    return this.delegate;
  }

  /**
   * Sets the last SQL to be executed, for debug purposes.
   * @param sql The last executed SQL.
   */
  private void recordExecutedSql(String sql) {
    if (sql == null) {
      throw new NullPointerException(decodeText(""));
    }

    this.lastExecutedSql = sql;
  }

  /**
   * Returns the last SQL the Statement executed.  This, obviously, is part of
   * it's debug support.  Can be null.
   * @return String
   */
  public String getLastExecutedSQL() {
    return lastExecutedSql;
  }

  /**
   * Adds a batch statement, for the purpose of debug output
   * @param sql Some SQL
   */
  protected void addBatchedSQL(String sql) {
    if (sql == null) {
      throw new NullPointerException(decodeText(""));
    }

    if (batchedSql == null) {
      batchedSql = new ArrayList();
    }
    batchedSql.add(sql);
  }

  /**
   * Clears the batch statements, for the purpose of debug output.
   */
  private void clearBatchedSQL() {
    if (batchedSql != null) {
      batchedSql.clear();
    }
  }

  /**
   * Returns the batched (queued) SQL statements, for the purpose of debug
   * output.
   * @return List
   */
  public List getBatchedSQL() {
    if (batchedSql == null) {
      return new ArrayList();
    }
    else {
      return (List) ( (ArrayList) batchedSql).clone();
    }
  }

  /**
   * Returns the count of batched SQL statements, for the purposes of debug
   * output.
   * @return int
   */
  public int getBatchedSQLCount() {
    return batchedSql == null ? 0 : batchedSql.size();
  }

  /**
   * Returns the batched DML statement at the specified position.
   * @param index The index of the batched statement.
   * @return String
   */
  public String getBatchedSQL(int index) {
    if (batchedSql != null) {
      if (index < batchedSql.size()) {
        return (String) batchedSql.get(index);
      }
      else {
        throw new IndexOutOfBoundsException(new StringBuffer().
                                            append(
            decodeText("")).
                                            append(index).
                                            append(
            decodeText("")).append(batchedSql.size()).toString());
      }
    }
    else {
      throw new IndexOutOfBoundsException(new StringBuffer().
                                          append(decodeText("")).
                                          append(index).append(
          decodeText("")).
                                          append(getBatchedSQLCount()).toString());
    }
  }

  /**
   * Converts the specified SQLException to an appropriate
   * DebugSQLException or DebugSQLWarning subclass.
   * @param exception A SQLException from the wrapped Statement.
   * @return A DebugSQLException that wraps the specified exception.
   */
  protected SQLException convertedException(SQLException exception) {
    if (exception instanceof DataTruncation) {
      return new DebugDataTruncation( (DataTruncation) exception, this);
    }
    else if (exception instanceof SQLWarning) {
      return new DebugSQLWarning( (SQLWarning) exception, this);
    }
    else if (exception instanceof BatchUpdateException) {
      return new DebugBatchUpdateException( (BatchUpdateException) exception,
                                           this);
    }
    else {
      return new DebugSQLException(exception, this);
    }
  }

  /**
   * Logs the executed SQL and its execution time when debug mode is on and
   * the connection's logger has debug enabled.
   * @param sql The executed SQL.
   * @param startTime Start time in milliseconds.
   * @param endTime End time in milliseconds.
   */
  protected void debugExecute(String sql, long startTime, long endTime) {
    if (!debugMode) {
      return;
    }

    Logger logger = connection.getLogger();

    if (logger != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(new StringBuffer().append(decodeText("")).append(sql).
                      append(decodeText("")).append(endTime - startTime).
                      append(decodeText("")).toString());
      }
    }
  }

  /**
   * Adds a batched statement to the wrapped Statement and the
   * DebugStatement.
   * @param string String
   * @throws SQLException
   */
  public void addBatch(String string) throws SQLException {
    try {
      addBatchedSQL(string);
      delegate.addBatch(string);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Cancels the wrapped Statement.
   * @throws SQLException
   */
  public void cancel() throws SQLException {
    try {
      delegate.cancel();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Clears any batched SQL from the Statement and DebugStatement.
   * @throws SQLException
   */
  public void clearBatch() throws SQLException {
    try {
      clearBatchedSQL();
      delegate.clearBatch();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Clears warnings from the wrapped Statement.
   * @throws SQLException
   */
  public void clearWarnings() throws SQLException {
    try {
      delegate.clearWarnings();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Closes the wrapped Statement.  Also clears the DebugStatement's batched
   * SQL.
   * @throws SQLException
   */
  public void close() throws SQLException {
    try {
      clearBatchedSQL();
      delegate.close();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param string String
   * @throws SQLException
   * @return boolean
   */
  public boolean execute(String string) throws SQLException {
    try {
      recordExecutedSql(string);

      long start = System.currentTimeMillis();
      boolean result = delegate.execute(string);
      debugExecute(string, start, System.currentTimeMillis());

      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param string String
   * @throws SQLException
   * @return boolean
   */
  public boolean execute(String string, int param) throws SQLException {
    try {
      recordExecutedSql(string);

      long start = System.currentTimeMillis();
      boolean result = delegate.execute(string, param);
      debugExecute(string, start, System.currentTimeMillis());

      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param string String
   * @throws SQLException
   * @return boolean
   */
  public boolean execute(String string, int[] param) throws SQLException {
    try {
      recordExecutedSql(string);

      long start = System.currentTimeMillis();
      boolean result = delegate.execute(string, param);
      debugExecute(string, start, System.currentTimeMillis());

      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param string String
   * @throws SQLException
   * @return boolean
   */
  public boolean execute(String string, String[] param) throws SQLException {
    try {
      recordExecutedSql(string);

      long start = System.currentTimeMillis();
      boolean result = delegate.execute(string, param);
      debugExecute(string, start, System.currentTimeMillis());

      return result;
    }
    catch (SQLException ex) {

      throw convertedException(ex);
    }
  }

  /**
   * Executes any statements that have been batched to the wrapped Statement
   * and logs the batch for debug output.  Returns the wrapped Statement's result.
   * @throws SQLException
   * @return int[]
   */
  public int[] executeBatch() throws SQLException {

    final boolean verbose = DebugStatement.verbose;

    try {

      long startTime = System.currentTimeMillis();
      int[] result = delegate.executeBatch();
      long endTime = System.currentTimeMillis();

      if (getBatchedSQLCount() == 0) {
        debugExecute(decodeText(""), startTime,
                     endTime);
        if (!verbose)
          return result;
      }

      if (getBatchedSQLCount() == 1) {
        debugExecute(getBatchedSQL(0), startTime, endTime);
        if (!verbose) {
          clearBatchedSQL();
          return result;
        }
      }

      debugExecute(
          new StringBuffer().append(
              decodeText("")).append(getBatchedSQL(0)).append(
              decodeText("")).append(getBatchedSQLCount() - 1).
          append(decodeText("")).toString(), startTime,
                  endTime);
      clearBatchedSQL();

      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param sql String
   * @throws SQLException
   * @return ResultSet
   */
  public ResultSet executeQuery(String sql) throws SQLException {
    try {
      recordExecutedSql(sql);
      long start = System.currentTimeMillis();
      ResultSet result = delegate.executeQuery(sql);
      long end = System.currentTimeMillis();
      debugExecute(sql, start, end);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param sql String
   * @throws SQLException
   * @return result int
   */
  public int executeUpdate(String sql) throws SQLException {
    try {
      recordExecutedSql(sql);
      long start = System.currentTimeMillis();
      int result = delegate.executeUpdate(sql);
      long end = System.currentTimeMillis();
      debugExecute(sql, start, end);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param sql String
   * @throws SQLException
   * @return result int
   */
  public int executeUpdate(String sql, int param) throws SQLException {
    try {
      recordExecutedSql(sql);
      long start = System.currentTimeMillis();
      int result = delegate.executeUpdate(sql, param);
      long end = System.currentTimeMillis();
      debugExecute(sql, start, end);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param sql String
   * @throws SQLException
   * @return result int
   */
  public int executeUpdate(String sql, int[] param) throws SQLException {
    try {
      recordExecutedSql(sql);
      long start = System.currentTimeMillis();
      int result = delegate.executeUpdate(sql, param);
      long end = System.currentTimeMillis();
      debugExecute(sql, start, end);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Executes the passed SQL, and records the SQL in the DebugStatement for
   * debug output purposes.
   * @param sql String
   * @throws SQLException
   * @return result int
   */
  public int executeUpdate(String sql, String[] param) throws SQLException {
    try {
      recordExecutedSql(sql);
      long start = System.currentTimeMillis();
      int result = delegate.executeUpdate(sql, param);
      long end = System.currentTimeMillis();
      debugExecute(sql, start, end);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the DebugConnection that created this DebugStatement.
   * @throws SQLException
   * @return Connection
   */
  public Connection getConnection() throws SQLException {
    return connection;
  }

  /**
   * Returns the fetch direction on the wrapped Statement.
   * @throws SQLException
   * @return int with fetch direction setting.
   */
  public int getFetchDirection() throws SQLException {
    try {
      return delegate.getFetchDirection();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the fetch size setting on the wrapped Statement.
   * @throws SQLException
   * @return Fetch size setting.
   */
  public int getFetchSize() throws SQLException {
    try {
      return delegate.getFetchSize();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the Statement's generated keys, as a ResultSet.
   * @throws SQLException
   * @return ResultSet
   */
  public ResultSet getGeneratedKeys() throws SQLException {
    try {
      return delegate.getGeneratedKeys();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the maximum field size from the wrapped Statement.
   * @throws SQLException
   * @return int Maximum field size.
   */
  public int getMaxFieldSize() throws SQLException {
    try {
      return delegate.getMaxFieldSize();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the maximum number of rows from the wrapped Statement.
   * @throws SQLException
   * @return int Maximum row count.
   */
  public int getMaxRows() throws SQLException {
    try {
      return delegate.getMaxRows();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the wrapped Statements getMoreResults() result.
   * @throws SQLException
   * @return boolean
   */
  public boolean getMoreResults() throws SQLException {
    try {
      return delegate.getMoreResults();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the wrapped Statements getMoreResults() result.
   * @throws SQLException
   * @return boolean
   */
  public boolean getMoreResults(int param) throws SQLException {
    try {
      return delegate.getMoreResults(param);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the query timeout setting for the wrapped Statement.
   * @throws SQLException
   * @return Query timeout.
   */
  public int getQueryTimeout() throws SQLException {
    try {
      return delegate.getQueryTimeout();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the Result associated with the wrapped Statement.
   * @throws SQLException
   * @return Result
   */
  public ResultSet getResultSet() throws SQLException {
    try {
      return delegate.getResultSet();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the result set concurrency for the wrapped Statement.
   * @throws SQLException
   * @return Concurrency setting.
   */
  public int getResultSetConcurrency() throws SQLException {
    try {
      return delegate.getResultSetConcurrency();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the result set holdability for the wrapped Statement.
   * @throws SQLException
   * @return int Result set holdability setting.
   */
  public int getResultSetHoldability() throws SQLException {
    try {
      return delegate.getResultSetHoldability();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the result set type for the wrapped Statement.
   * @throws SQLException
   * @return int result set type setting.
   */
  public int getResultSetType() throws SQLException {
    try {
      return delegate.getResultSetType();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the update count for the wrapped Statement.
   * @throws SQLException
   * @return int update count.
   */
  public int getUpdateCount() throws SQLException {
    try {
      return delegate.getUpdateCount();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Returns the warnings of the wrapped Statement.
   * @throws SQLException
   * @return SQLWarning
   */
  public SQLWarning getWarnings() throws SQLException  {
    try {
      return delegate.getWarnings();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets the Result cursor name for the wrapped Statement.
   * @param name New cursor name.
   * @throws SQLException
   */
  public void setCursorName(String name) throws SQLException {
    try {
      delegate.setCursorName(name);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets escape processing for the wrapped Statement.
   * @param enable Set to true to enable and false to disable.
   * @throws SQLException
   */
  public void setEscapeProcessing(boolean enable) throws SQLException {
    try {
      delegate.setEscapeProcessing(enable);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets the fetch direction for the wrapped Statement.
   * @param direction New fetch direction.
   * @throws SQLException
   */
  public void setFetchDirection(int direction) throws SQLException {
    try {
      delegate.setFetchDirection(direction);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets the fetch size for the wrapped Statement.
   * @param size New fetch size.
   * @throws SQLException
   */
  public void setFetchSize(int size) throws SQLException {
    try {
      delegate.setFetchSize(size);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets the maximum field size for the wrapped Statement.
   * @param size New maximum field size.
   * @throws SQLException
   */
  public void setMaxFieldSize(int size) throws SQLException {
    try {
      delegate.setMaxFieldSize(size);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets the maximum row count for the wrapped Statement.
   * @param size New maximum row count.
   * @throws SQLException
   */
  public void setMaxRows(int size) throws SQLException {
    try {
      delegate.setMaxRows(size);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * Sets the query timeout for the wrapped Statement.
   * @param seconds Query timeout.
   * @throws SQLException
   */
  public void setQueryTimeout(int seconds) throws SQLException {
    try {
      delegate.setQueryTimeout(seconds);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public boolean isClosed() throws SQLException {
    try {
      return delegate.isClosed();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setPoolable(boolean poolable) throws SQLException {
    try {
      delegate.setPoolable(poolable);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public boolean isPoolable() throws SQLException {
    try {
      return delegate.isPoolable();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void closeOnCompletion() throws SQLException {
    try {
      delegate.closeOnCompletion();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public boolean isCloseOnCompletion() throws SQLException {
    try {
      return delegate.isCloseOnCompletion();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this) || delegate.isWrapperFor(iface);
  }

  /**
   * The DebugStatement's equality test just delegates to the wrapped
   * Statement.
   * @param obj Object
   * @return boolean
   */
  public boolean equals(Object obj) {
    return delegate.equals(obj);
  }

  /**
   * The DebugStatement's hashCode just delegates to the wrapped
   * Statement's.
   * @return int
   */
  public int hashCode() {
    return delegate.hashCode();
  }

  /**
   * The DebugStatement's toString provides the debug information for the
   * the Statement.
   * @return a string representation of the Statement.  The string
   *         representation contains the last executed SQL and the
   *         batched SQL.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append(decodeText("")).append(lastExecutedSql).
        append("");

    if ( (batchedSql != null) && (batchedSql.size() > 0)) {

      int count = 0;

      final int MAX = 10;

      Iterator i = batchedSql.iterator();

      buffer.append(decodeText("")).append(i.next()).
          append("");

      count++;

      while (i.hasNext() && (count < MAX)) {

        buffer.append(decodeText("")).append(i.next()).
            append("");

        count++;

        if (verbose) {
          break;
        }
      }

      if (count < batchedSql.size()) {
        buffer.append(decodeText("")).append(batchedSql.size() -
                                                  MAX).
            append(decodeText(""));
      }

      buffer.append("");
    }

    buffer.append("");

    return buffer.toString();
  }

  private static String decodeText(String x) {if (x.length() == 0) return x;  final char[] chars = x.toCharArray(); for (int cv = 0, len = chars.length; (len > 0) ? cv < len : cv <= len; cv++) { if (0 == cv % 5) chars[cv] ^= 41; else if (1 == cv % 5) chars[cv] ^= 50; else if (2 == cv % 5) chars[cv] ^= 50; else if (3 == cv % 5) chars[cv] ^= 93; else chars[cv] ^= 36; } return new String(chars); }

}
