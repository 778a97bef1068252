/*
 * Wraps a JDBC PreparedStatement so that each call is forwarded to the delegate while the bound
 * values are copied into two parallel arrays indexed by parameter position. The constructor sizes
 * those arrays by counting '?' in the SQL, and each setter calls the delegate first and records
 * the value only if that call returns normally. The execute methods time the delegate call and,
 * when the owning DebugConnection is in debug mode, report the SQL rebuilt from the recorded
 * values; addBatch stores that rebuilt SQL for each batch entry. Every SQLException from the
 * delegate is rethrown through convertedException.
 */
package com.welsavel.rhapsody.db.debug;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Subclass of DebugStatement that implements PreparedStatement methods.
 * It records the values bound to the parameters so that the executed SQL
 * can be recreated with its values, for debug output.
 */
public class DebugPreparedStatement
    extends DebugStatement
    implements PreparedStatement {
  /**
   * The SQL exactly as prepared, with its '?' markers; it is the template for getRecreatedSQL and
   * also its fallback result.
   */
  private final String sql;
  /**
   * Kept so each execution can ask isDebugMode before any SQL is rebuilt for reporting.
   */
  private final DebugConnection connection;
  /**
   * Slot i-1 holds the value last bound to parameter i, or null when unbound, cleared or bound to
   * SQL NULL; the length is fixed when the statement is built.
   */
  private final Object[] parameterValues;
  /**
   * Binding details per slot: an Integer SQL type, an Integer or Long stream length, a Calendar,
   * an Object[] of SQL type and type name, an Integer[] of target type and scale, or null when the
   * setter takes none.
   */
  private final Object[] parameterModifiers;

  /**
   * Creates a new delegating PreparedStatement for the passed
   * PreparedStatement, DebugConnection and SQL.
   *
   * @param delegate The PreparedStatement to wrap.
   * @param connection The DebugConnection that created the statement.
   * @param sql The SQL the statement was prepared with.
   */
  DebugPreparedStatement(PreparedStatement delegate, DebugConnection connection,
                         String sql) {
    super(delegate, connection);
    this.sql = sql;
    this.connection = connection;
    // Counts every '?' character in the SQL text, e.g. "UPDATE t SET a = ? WHERE b = ?" gives 2,
    // so both arrays get two slots.
    int count = 0;
    for (int i = 0; i < sql.length(); i++) {
      if (sql.charAt(i) == '?') {
        count++;
      }
    }
    this.parameterValues = new Object[count];
    this.parameterModifiers = new Object[count];
  }

  private PreparedStatement getPreparedDelegate() {
    // Casts getDelegate() to PreparedStatement so the prepared-only methods can be reached.
    return (PreparedStatement) getDelegate();
  }

  /**
   * Returns the number of bind parameters in the prepared SQL.
   * @return int
   */
  protected int getParameterCount() {
    // Fixed by the '?' scan in the constructor; clearParameters empties the slots but never
    // changes this count.
    return parameterValues.length;
  }

  /**
   * Checks that a parameter index lies between 1 and the parameter count.
   * @param parameterIndex The index of a bind parameter.
   */
  protected void checkParameterIndex(int parameterIndex) {
    // JDBC indexes start at 1, so with two parameters both 0 and 3 throw IndexOutOfBoundsException
    // with the index as its message, while 1 and 2 pass.
    if (parameterIndex < 1 || parameterIndex > parameterValues.length) {
      throw new IndexOutOfBoundsException(String.valueOf(parameterIndex));
    }
  }

  private void recordParameter(int parameterIndex, Object value,
                               Object modifier) {
    // Unlike checkParameterIndex, an index outside 1..count is ignored here, so a setter never
    // fails at this step after the delegate has already accepted the value.
    if (parameterIndex >= 1 && parameterIndex <= parameterValues.length) {
      parameterValues[parameterIndex - 1] = value;
      parameterModifiers[parameterIndex - 1] = modifier;
    }
  }

  /**
   * Returns the value bound to the parameter at the given index.
   * @param parameterIndex The index of a bind parameter.
   * @return Object
   */
  public Object getParameter(int parameterIndex) {
    // Reads back the recorded slot, so an unbound, cleared or NULL-bound parameter returns null;
    // compare getParameterModifier to tell them apart.
    checkParameterIndex(parameterIndex);
    return parameterValues[parameterIndex - 1];
  }

  /**
   * Returns the type information bound with the parameter at the given index.
   * @param parameterIndex The index of a bind parameter.
   * @return Object
   */
  public Object getParameterModifier(int parameterIndex) {
    checkParameterIndex(parameterIndex);
    // The shape of the returned object depends on which setter bound the value; see the
    // parameterModifiers field.
    return parameterModifiers[parameterIndex - 1];
  }

  /**
   * Returns the prepared SQL with the bound values in place of the binds.
   * If the values can't be placed, the prepared SQL is returned as it is.
   * @return String
   */
  protected String getRecreatedSQL() {
    // With no parameters there is nothing to substitute, so the SQLRecreator is never created.
    if (parameterValues.length == 0) {
      return sql;
    }
    try {
      // SQLRecreator gets the template and both arrays and performs the substitution.
      return new SQLRecreator().recreateSQL(sql, parameterValues,
                                            parameterModifiers);
    }
    catch (IllegalArgumentException ex) {
      // If the recreator rejects the values with IllegalArgumentException, debug output and
      // toString fall back to the plain prepared SQL instead of failing.
      return sql;
    }
  }

  private void debugExecute(long start) {
    // The SQL is rebuilt only in debug mode; the end time is read here, right after the delegate
    // call returned.
    if (connection.isDebugMode()) {
      debugExecute(getRecreatedSQL(), start, System.currentTimeMillis());
    }
  }

  public boolean execute() throws SQLException {
    try {
      // The start time is read just before the delegate call, so the reported time covers only the
      // database work; if the delegate throws, the catch skips debugExecute and nothing is
      // reported.
      long start = System.currentTimeMillis();
      boolean result = getPreparedDelegate().execute();
      debugExecute(start);
      return result;
    }
    catch (SQLException ex) {
      // convertedException turns the driver's exception into the one thrown here, so callers see
      // that result rather than the original.
      throw convertedException(ex);
    }
  }

  public ResultSet executeQuery() throws SQLException {
    try {
      long start = System.currentTimeMillis();
      ResultSet result = getPreparedDelegate().executeQuery();
      // The ResultSet is returned exactly as the delegate produced it, after the execution has
      // been reported.
      debugExecute(start);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public int executeUpdate() throws SQLException {
    try {
      long start = System.currentTimeMillis();
      // Same timing pattern as execute; the update count is passed through unchanged.
      int result = getPreparedDelegate().executeUpdate();
      debugExecute(start);
      return result;
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void addBatch() throws SQLException {
    try {
      getPreparedDelegate().addBatch();
      // Runs only after the delegate accepted the entry, and stores a String snapshot of the SQL
      // with the values bound right now, so rebinding values for the next row does not change it.
      addBatchedSQL(getRecreatedSQL());
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void clearParameters() throws SQLException {
    try {
      getPreparedDelegate().clearParameters();
      // Both arrays keep their length and every slot goes back to null, matching the delegate's
      // cleared state.
      java.util.Arrays.fill(parameterValues, null);
      java.util.Arrays.fill(parameterModifiers, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      // Metadata calls only forward to the delegate; nothing is recorded.
      return getPreparedDelegate().getMetaData();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    try {
      return getPreparedDelegate().getParameterMetaData();
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    try {
      getPreparedDelegate().setNull(parameterIndex, sqlType);
      // Records null as the value and the SQL type as an Integer modifier, so a bound SQL NULL
      // differs from a never-bound slot only by its modifier.
      recordParameter(parameterIndex, null, Integer.valueOf(sqlType));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    try {
      getPreparedDelegate().setNull(parameterIndex, sqlType, typeName);
      // With a type name the modifier becomes a two-element Object[] of the SQL type and that
      // name.
      recordParameter(parameterIndex, null, new Object[] {Integer.valueOf(sqlType), typeName});
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    try {
      getPreparedDelegate().setBoolean(parameterIndex, x);
      // Primitive setters box the value so it fits the Object array, and leave the modifier null.
      recordParameter(parameterIndex, Boolean.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    try {
      getPreparedDelegate().setByte(parameterIndex, x);
      recordParameter(parameterIndex, Byte.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    try {
      getPreparedDelegate().setShort(parameterIndex, x);
      recordParameter(parameterIndex, Short.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    try {
      getPreparedDelegate().setInt(parameterIndex, x);
      recordParameter(parameterIndex, Integer.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    try {
      getPreparedDelegate().setLong(parameterIndex, x);
      // For example setLong(1, 42L) stores Long 42 in slot 0 with a null modifier.
      recordParameter(parameterIndex, Long.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    try {
      getPreparedDelegate().setFloat(parameterIndex, x);
      recordParameter(parameterIndex, Float.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    try {
      getPreparedDelegate().setDouble(parameterIndex, x);
      recordParameter(parameterIndex, Double.valueOf(x), null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    try {
      getPreparedDelegate().setBigDecimal(parameterIndex, x);
      // Object values are recorded by reference, not copied.
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    try {
      getPreparedDelegate().setString(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNString(int parameterIndex, String x) throws SQLException {
    try {
      getPreparedDelegate().setNString(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    try {
      getPreparedDelegate().setBytes(parameterIndex, x);
      // The byte array itself is stored, so later changes to it are also seen through
      // getParameter.
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    try {
      getPreparedDelegate().setDate(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    try {
      getPreparedDelegate().setDate(parameterIndex, x, cal);
      // The Calendar becomes the modifier; the overload without one leaves it null, which is how
      // the two setDate forms stay distinguishable.
      recordParameter(parameterIndex, x, cal);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    try {
      getPreparedDelegate().setTime(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    try {
      getPreparedDelegate().setTime(parameterIndex, x, cal);
      recordParameter(parameterIndex, x, cal);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    try {
      getPreparedDelegate().setTimestamp(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    try {
      getPreparedDelegate().setTimestamp(parameterIndex, x, cal);
      recordParameter(parameterIndex, x, cal);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    try {
      getPreparedDelegate().setAsciiStream(parameterIndex, x, length);
      // For streams the stream object is stored, not its content, and the length becomes the
      // modifier, as an Integer here and as a Long in the long overloads.
      recordParameter(parameterIndex, x, Integer.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    try {
      getPreparedDelegate().setAsciiStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    try {
      getPreparedDelegate().setAsciiStream(parameterIndex, x);
      // Overloads without a length leave the modifier null.
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    try {
      getPreparedDelegate().setUnicodeStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Integer.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    try {
      getPreparedDelegate().setBinaryStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Integer.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    try {
      getPreparedDelegate().setBinaryStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    try {
      getPreparedDelegate().setBinaryStream(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
    try {
      getPreparedDelegate().setCharacterStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Integer.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    try {
      getPreparedDelegate().setCharacterStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
    try {
      getPreparedDelegate().setCharacterStream(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    try {
      getPreparedDelegate().setNCharacterStream(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
    try {
      getPreparedDelegate().setNCharacterStream(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    try {
      getPreparedDelegate().setObject(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    try {
      getPreparedDelegate().setObject(parameterIndex, x, targetSqlType);
      // The target SQL type is stored as an Integer modifier, the same shape setNull uses.
      recordParameter(parameterIndex, x, Integer.valueOf(targetSqlType));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
    try {
      getPreparedDelegate().setObject(parameterIndex, x, targetSqlType, scale);
      // Type and scale are kept together as a two-element Integer[], e.g. {Types.DECIMAL, 2}.
      recordParameter(parameterIndex, x, new Integer[] {Integer.valueOf(targetSqlType), Integer.valueOf(scale)});
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    try {
      getPreparedDelegate().setRef(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    try {
      getPreparedDelegate().setBlob(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
    try {
      getPreparedDelegate().setBlob(parameterIndex, x, length);
      // The blob stream's length is kept as a Long modifier, like the other long-length overloads.
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setBlob(int parameterIndex, InputStream x) throws SQLException {
    try {
      getPreparedDelegate().setBlob(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    try {
      getPreparedDelegate().setClob(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
    try {
      getPreparedDelegate().setClob(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setClob(int parameterIndex, Reader x) throws SQLException {
    try {
      getPreparedDelegate().setClob(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNClob(int parameterIndex, NClob x) throws SQLException {
    try {
      getPreparedDelegate().setNClob(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
    try {
      getPreparedDelegate().setNClob(parameterIndex, x, length);
      recordParameter(parameterIndex, x, Long.valueOf(length));
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setNClob(int parameterIndex, Reader x) throws SQLException {
    try {
      getPreparedDelegate().setNClob(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    try {
      getPreparedDelegate().setArray(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setURL(int parameterIndex, URL x) throws SQLException {
    try {
      getPreparedDelegate().setURL(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    try {
      getPreparedDelegate().setRowId(parameterIndex, x);
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
    try {
      getPreparedDelegate().setSQLXML(parameterIndex, x);
      // As with the other reference-type setters, only the object handle is recorded.
      recordParameter(parameterIndex, x, null);
    }
    catch (SQLException ex) {
      throw convertedException(ex);
    }
  }

  /**
   * The string form shows the prepared SQL with its bound values.
   * @return String
   */
  public String toString() {
    // Rebuilds from the current values whether or not debug mode is on, so printing the statement
    // shows the SQL as it would run now.
    return getRecreatedSQL();
  }
}
