/*
 * Wraps a JDBC CallableStatement so that every call reaches the delegate. Alongside, the wrapper
 * keeps its own record of named input values, the type details given with them, and the
 * out-parameters that have been registered. Each setter and registerOutParameter records first and
 * calls the delegate second. Any SQLException from the delegate is passed through the inherited
 * convertedException and the result is thrown, so the record can hold entries the driver rejected.
 * Getters only forward. Names are lowercased before storage, so lookups ignore case. Positional
 * out-parameters live in an array sized from the parameter count at construction; named ones live
 * in a map.
 */
package com.welsavel.rhapsody.db.debug;

import com.welsavel.rhapsody.util.NestedException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclass of DebugPreparedStatement that implements CallableStatement methods.
 * It records the values set for named parameters and the out-parameters
 * registered, and shows them in its string form.
 */
public class DebugCallableStatement
    extends DebugPreparedStatement
    implements CallableStatement
{
    /**
     * Maps each lowercased parameter name to the last non-null value set for it. A later set for
     * the same name replaces the earlier value, and a null set leaves it untouched.
     */
    private Map parameterValues;
    /**
     * Maps each lowercased name to the extra type detail given with a value. That detail is an
     * Integer or Long length, an Integer SQL type code, a Calendar, or an Object[] that packs two
     * of these.
     */
    private Map parameterModifiers;
    /**
     * Indexed by JDBC position minus one. Positions never registered stay null, and toString
     * relies on that to tell registered slots from empty ones.
     */
    private OutParameter[] outParameters = null;
    /**
     * Maps each lowercased name to its OutParameter. Registering the same name again, in any
     * letter case, replaces the entry.
     */
    private Map outParametersByName;

    DebugCallableStatement(CallableStatement delegate,
                           DebugConnection connection, String sql) {
        super(delegate, connection, sql);
        this.parameterValues = new HashMap();
        this.parameterModifiers = new HashMap();
        // This has to run after super(...), because getParameterCount comes from the base class
        // and works from the SQL it was given. The array length fixed here is the range that
        // positional registrations must fall within.
        outParameters = new OutParameter[getParameterCount()];
        outParametersByName = new HashMap();
    }

    private CallableStatement getCallableDelegate() {
        // The cast holds because the constructor accepts only a CallableStatement as the delegate
        // it passes to super.
        return (CallableStatement) getDelegate();
    }

    private void setOutParameter(int parameterIndex,
                                 OutParameter outParameter)
    {
        // The index goes through checkParameterIndex before the array is touched. JDBC positions
        // start at 1, so position 1 maps to slot 0 and position 3 to slot 2.
        checkParameterIndex(parameterIndex);
        outParameters[parameterIndex - 1] = outParameter;
    }

    public OutParameter getOutParameter(int parameterIndex) {
        checkParameterIndex(parameterIndex);
        return outParameters[parameterIndex - 1];
    }

    private void setOutParameter(String parameterName,
                                 OutParameter outParameter)
    {
        // Keys are lowercased, so "Total" and "TOTAL" share one entry. A null name throws
        // NullPointerException from toLowerCase.
        outParametersByName.put(parameterName.toLowerCase(), outParameter);
    }

    public OutParameter getOutParameter(String parameterName) {
        // A null name is refused up front. A name that was never registered returns null rather
        // than throwing.
        if (parameterName == null) {
            throw new NullPointerException(decrypt(""));
        }
        return (OutParameter) outParametersByName.get(parameterName.toLowerCase());
    }

    private void recordParameter(String parameterName, Object value) {
        // Value-only setters go through here and record no type detail, so any modifier already
        // stored for the name stays in place.
        recordParameter(parameterName, value, null);
    }

    private void recordParameter(String parameterName, Object value,
        Object typeInfo)
    {
        // A null value keeps the earlier value for the name. For example, setInt("n", 5) followed
        // by setNull("n", 4) leaves value 5 and modifier 4 recorded for "n".
        if (value != null) {
            parameterValues.put(parameterName.toLowerCase(), value);
        }
        if (typeInfo != null) {
            parameterModifiers.put(parameterName.toLowerCase(), typeInfo);
        }
    }

    /**
     * Returns what this wrapper recorded, not what the driver holds. The result is null if no
     * non-null value was ever set under that name in any letter case.
     */
    public Object getParameter(String parameterName) {
        if (parameterName == null) {
            throw new NullPointerException(decrypt(""));
        }
        return parameterValues.get(parameterName.toLowerCase());
    }

    /**
     * Returns the recorded type detail, or null if none was ever given. The caller must check its
     * runtime type, since it varies by setter.
     */
    public Object getParameterModifier(String parameterName) {
        if (parameterName == null) {
            throw new NullPointerException(decrypt(""));
        }
        return parameterModifiers.get(parameterName.toLowerCase());
    }

    public Array getArray(int i) throws SQLException {
        try {
            // Reads are not run through checkParameterIndex. A bad position is reported by the
            // driver, and that error is converted like any other.
            return getCallableDelegate().getArray(i);
        }
        catch (SQLException se) {
            // Whatever convertedException returns is thrown in place of the driver's exception, so
            // callers see the wrapper's exception type.
            throw convertedException(se);
        }
    }

    public Array getArray(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getArray(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.math.BigDecimal getBigDecimal(int parameterIndex)
        throws SQLException
    {
        try {
            // The value comes straight from the delegate. This wrapper records nothing about
            // reads, so getParameter never reflects out-values.
            return getCallableDelegate().getBigDecimal(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.math.BigDecimal getBigDecimal(int parameterIndex, int scale)
        throws SQLException
    {
        try {
            // The scale argument reaches the driver unchanged; any rounding is the driver's.
            return getCallableDelegate().getBigDecimal(parameterIndex, scale);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public BigDecimal getBigDecimal(String parameterName)
        throws SQLException
    {
        try {
            return getCallableDelegate().getBigDecimal(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Blob getBlob(int i) throws SQLException {
        try {
            // The Blob the driver returns is handed back as is, not wrapped.
            return getCallableDelegate().getBlob(i);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Blob getBlob(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getBlob(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        try {
            // As with all primitive getters, the result for SQL NULL is whatever the driver
            // returns. Only wasNull tells it apart from a real value.
            return getCallableDelegate().getBoolean(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getBoolean(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public byte getByte(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getByte(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public byte getByte(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getByte(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        try {
            // The byte array comes from the driver and is returned without copying here.
            return getCallableDelegate().getBytes(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getBytes(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Clob getClob(int i) throws SQLException {
        try {
            return getCallableDelegate().getClob(i);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Clob getClob(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getClob(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Date getDate(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getDate(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Date getDate(int parameterIndex, Calendar cal)
        throws SQLException
    {
        try {
            // The Calendar is passed through untouched and never recorded, unlike the Calendar
            // setters further down.
            return getCallableDelegate().getDate(parameterIndex, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Date getDate(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getDate(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Date getDate(String parameterName, Calendar cal)
        throws SQLException
    {
        try {
            return getCallableDelegate().getDate(parameterName, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public double getDouble(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getDouble(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public double getDouble(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getDouble(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public float getFloat(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getFloat(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public float getFloat(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getFloat(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public int getInt(int parameterIndex) throws SQLException {
        try {
            // Named and indexed reads both forward directly. Neither consults the name map or the
            // out-parameter array.
            return getCallableDelegate().getInt(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public int getInt(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getInt(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public long getLong(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getLong(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public long getLong(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getLong(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Object getObject(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getObject(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Object getObject(int i, Map map) throws SQLException {
        try {
            // The type map is passed to the driver as a raw Map and is not recorded.
            return getCallableDelegate().getObject(i, map);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Object getObject(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getObject(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Object getObject(String parameterName, Map map)
        throws SQLException
    {
        try {
            return getCallableDelegate().getObject(parameterName, map);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Ref getRef(int i) throws SQLException {
        try {
            return getCallableDelegate().getRef(i);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Ref getRef(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getRef(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public short getShort(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getShort(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public short getShort(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getShort(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public String getString(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getString(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public String getString(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getString(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Time getTime(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getTime(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Time getTime(int i, Calendar cal) throws SQLException {
        try {
            // The parameter is named i here but is a 1-based position, the same as in the other
            // getters.
            return getCallableDelegate().getTime(i, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Time getTime(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getTime(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Time getTime(String parameterName, Calendar cal)
        throws SQLException
    {
        try {
            return getCallableDelegate().getTime(parameterName, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Timestamp getTimestamp(int parameterIndex)
        throws SQLException
    {
        try {
            return getCallableDelegate().getTimestamp(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Timestamp getTimestamp(int parameterIndex, Calendar cal)
        throws SQLException
    {
        try {
            return getCallableDelegate().getTimestamp(parameterIndex, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Timestamp getTimestamp(String parameterName)
        throws SQLException
    {
        try {
            return getCallableDelegate().getTimestamp(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public java.sql.Timestamp getTimestamp(String parameterName, Calendar cal)
        throws SQLException
    {
        try {
            return getCallableDelegate().getTimestamp(parameterName, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public URL getURL(int parameterIndex) throws SQLException {
        try {
            // The driver builds the URL; this wrapper does not parse or check it.
            return getCallableDelegate().getURL(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public URL getURL(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getURL(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType)
        throws SQLException
    {
        try {
            // The OutParameter is stored before the delegate call. If the driver then rejects the
            // registration, this wrapper still lists it. Registering the same position twice
            // replaces the earlier entry.
            setOutParameter(
                parameterIndex,
                new OutParameter(this, parameterIndex, sqlType));
            getCallableDelegate().registerOutParameter(parameterIndex, sqlType);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType,
        int scale)
        throws SQLException
    {
        try {
            // The scale is kept on the OutParameter along with the type, so toString can show
            // both.
            setOutParameter(
                parameterIndex, new OutParameter(this, parameterIndex, sqlType,
                                                 scale));
            getCallableDelegate().registerOutParameter(parameterIndex, sqlType,
                scale);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType,
        String typeName)
        throws SQLException
    {
        try {
            // The user-defined type name is kept on the OutParameter as well as being sent to the
            // driver.
            setOutParameter(parameterIndex,
                new OutParameter(this, parameterIndex, sqlType, typeName));
            getCallableDelegate().registerOutParameter(parameterIndex, sqlType,
                typeName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void registerOutParameter(String parameterName, int sqlType)
        throws SQLException
    {
        try {
            // Named registrations go to the map, not the array. They appear in toString's named
            // section, not among the positional ones.
            setOutParameter(parameterName,
                            new OutParameter(this, parameterName, sqlType));
            getCallableDelegate().registerOutParameter(parameterName, sqlType);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void registerOutParameter(String parameterName, int sqlType,
        int scale)
        throws SQLException
    {
        try {
            // Same order as the positional form: record first, then the driver. The name is not
            // checked against the SQL here.
            setOutParameter(
                parameterName,
                new OutParameter(this, parameterName, sqlType, scale));
            getCallableDelegate().registerOutParameter(parameterName, sqlType,
                scale);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void registerOutParameter(String parameterName, int sqlType,
        String typeName)
        throws SQLException
    {
        try {
            // A null typeName is accepted here and passed on, so the driver decides whether it is
            // valid.
            setOutParameter(parameterName,
                            new OutParameter(this, parameterName, sqlType, typeName));
            getCallableDelegate().registerOutParameter(parameterName, sqlType,
                typeName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setAsciiStream(String parameterName, InputStream x, int length)
        throws SQLException
    {
        try {
            // The int length is boxed as the modifier so the record shows the declared length. The
            // stream itself is stored, not its content, and nothing here reads it.
            recordParameter(parameterName, x, new Integer(length));
            getCallableDelegate().setAsciiStream(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBigDecimal(String parameterName, BigDecimal x)
        throws SQLException
    {
        try {
            // A null BigDecimal is passed to the driver but not recorded, so an earlier value for
            // the name stays.
            recordParameter(parameterName, x);
            getCallableDelegate().setBigDecimal(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBinaryStream(String parameterName, InputStream x,
        int length)
        throws SQLException
    {
        try {
            recordParameter(parameterName, x, new Integer(length));
            getCallableDelegate().setBinaryStream(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBoolean(String parameterName, boolean x)
        throws SQLException
    {
        try {
            // Primitives are boxed for storage. Boolean.valueOf reuses its two shared instances,
            // while the other setters create a new wrapper object on each call.
            recordParameter(parameterName, Boolean.valueOf(x));
            getCallableDelegate().setBoolean(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setByte(String parameterName, byte x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, new Byte(x));
            getCallableDelegate().setByte(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBytes(String parameterName, byte[] x)
        throws SQLException
    {
        try {
            // The caller's array reference is stored. Later changes to that array show up when the
            // record is printed.
            recordParameter(parameterName, x);
            getCallableDelegate().setBytes(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setCharacterStream(String parameterName, Reader reader,
        int length)
        throws SQLException
    {
        try {
            // The Reader is stored by reference. Its content is never read here, so the record
            // shows only the object itself.
            recordParameter(parameterName, reader, new Integer(length));
            getCallableDelegate().setCharacterStream(parameterName, reader,
                length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setDate(String parameterName, java.sql.Date x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setDate(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setDate(String parameterName, java.sql.Date x, Calendar cal)
        throws SQLException
    {
        try {
            // The Calendar goes into parameterModifiers as the type detail, next to the Date
            // value.
            recordParameter(parameterName, x, cal);
            getCallableDelegate().setDate(parameterName, x, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setDouble(String parameterName, double x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, new Double(x));
            getCallableDelegate().setDouble(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setFloat(String parameterName, float x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, new Float(x));
            getCallableDelegate().setFloat(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setInt(String parameterName, int x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, new Integer(x));
            getCallableDelegate().setInt(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setLong(String parameterName, long x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, new Long(x));
            getCallableDelegate().setLong(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNull(String parameterName, int sqlType)
        throws SQLException
    {
        try {
            // The value is null, so only the SQL type code is recorded. Any earlier value for this
            // name stays in parameterValues.
            recordParameter(parameterName, null, new Integer(sqlType));
            getCallableDelegate().setNull(parameterName, sqlType);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNull(String parameterName, int sqlType, String typeName)
        throws SQLException
    {
        try {
            // The two details are packed into an Object[], with the type code first and the type
            // name second. getParameterModifier returns that array.
            recordParameter(
                parameterName, null, new Object[] {new Integer(sqlType), typeName});
            getCallableDelegate().setNull(parameterName, sqlType, typeName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setObject(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setObject(String parameterName, Object x, int targetSqlType)
        throws SQLException
    {
        try {
            // The target SQL type becomes the modifier. Passing a null x records the type but
            // keeps any earlier value.
            recordParameter(parameterName, x, new Integer(targetSqlType));
            getCallableDelegate().setObject(parameterName, x, targetSqlType);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setObject(String parameterName, Object x, int targetSqlType,
        int scale) throws SQLException
    {
        try {
            // Type and scale are packed in that order. For example, targetSqlType 3 with scale 2
            // records the array {3, 2}.
            recordParameter(parameterName, x, new Object[] {
                            new Integer(targetSqlType), new Integer(scale)});
            getCallableDelegate().setObject(parameterName, x, targetSqlType, scale);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setShort(String parameterName, short x) throws SQLException {
        try {
            recordParameter(parameterName, new Short(x));
            getCallableDelegate().setShort(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setString(String parameterName, String x)
        throws SQLException
    {
        try {
            // A null String is sent to the driver but does not replace an earlier recorded value.
            recordParameter(parameterName, x);
            getCallableDelegate().setString(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setTime(String parameterName, java.sql.Time x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setTime(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setTime(String parameterName, java.sql.Time x, Calendar cal)
        throws SQLException
    {
        try {
            // The Calendar is stored as the modifier, replacing any earlier length or type detail
            // for the name.
            recordParameter(parameterName, x, cal);
            getCallableDelegate().setTime(parameterName, x, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x)
        throws SQLException
    {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setTimestamp(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x,
        Calendar cal)
        throws SQLException
    {
        try {
            recordParameter(parameterName, x, cal);
            getCallableDelegate().setTimestamp(parameterName, x, cal);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setURL(String parameterName, URL val)
        throws SQLException
    {
        try {
            // The URL object is stored as given.
            recordParameter(parameterName, val);
            getCallableDelegate().setURL(parameterName, val);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public boolean wasNull()
        throws SQLException
    {
        try {
            // This refers to the last read on the delegate. Since every getter here forwards,
            // reads made through this wrapper count.
            return getCallableDelegate().wasNull();
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        try {
            // Generic typed read; the conversion to the requested class is left to the driver.
            return getCallableDelegate().getObject(parameterIndex, type);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        try {
            return getCallableDelegate().getObject(parameterName, type);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        try {
            // The RowId comes from the driver unchanged.
            return getCallableDelegate().getRowId(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public RowId getRowId(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getRowId(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getNClob(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public NClob getNClob(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getNClob(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getSQLXML(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getSQLXML(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public String getNString(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getNString(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public String getNString(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getNString(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getNCharacterStream(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getNCharacterStream(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        try {
            return getCallableDelegate().getCharacterStream(parameterIndex);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        try {
            return getCallableDelegate().getCharacterStream(parameterName);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        try {
            // The no-length forms record no modifier, so an earlier length stays. For example,
            // setAsciiStream("doc", s1, 10) followed by setAsciiStream("doc", s2) leaves modifier
            // 10 beside s2.
            recordParameter(parameterName, x);
            getCallableDelegate().setAsciiStream(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        try {
            // Long lengths are boxed as Long, whereas the older int forms use Integer. Code that
            // reads getParameterModifier must allow for both types.
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setAsciiStream(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setBinaryStream(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        try {
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setBinaryStream(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            // As with the other Reader and stream setters, only the object reference is kept;
            // position and content are not touched.
            getCallableDelegate().setCharacterStream(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        try {
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setCharacterStream(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setNCharacterStream(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        try {
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setNCharacterStream(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            // The RowId is recorded like any other object value.
            getCallableDelegate().setRowId(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNString(String parameterName, String x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setNString(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setNClob(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNClob(String parameterName, Reader x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            // Passing a Reader rather than an NClob still records it under the same name map, so
            // either form replaces the other.
            getCallableDelegate().setNClob(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        try {
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setNClob(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setClob(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setClob(String parameterName, Reader x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setClob(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        try {
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setClob(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            // The Blob, InputStream and length forms all share one name key, so the last non-null
            // one wins.
            getCallableDelegate().setBlob(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            getCallableDelegate().setBlob(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        try {
            recordParameter(parameterName, x, Long.valueOf(length));
            getCallableDelegate().setBlob(parameterName, x, length);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        try {
            recordParameter(parameterName, x);
            // The SQLXML object is stored by reference.
            getCallableDelegate().setSQLXML(parameterName, x);
        }
        catch (SQLException se) {
            throw convertedException(se);
        }
    }

    public String toString() {
        // Brief mode is read from DebugStatement.verbose. When it is true, each list below stops
        // after its second entry.
        boolean brief = DebugStatement.verbose;
        StringBuffer s = new StringBuffer();
        s.append(decrypt(""));
        // getRecreatedSQL comes from the base class. The parameter sections are added after it.
        s.append(getRecreatedSQL());

        if (parameterValues.isEmpty() == false) {
            // Keys are sorted in natural String order, so "rate" and "amount" print as "amount"
            // then "rate". The first entry is printed before the loop so that separators go only
            // between entries.
            String[] paramNames =
                (String[]) parameterValues.keySet().toArray(new String[0]);
            java.util.Arrays.sort(paramNames);

            s.append(decrypt(""));
            s.append(paramNames[0]).append("").append(
                parameterValues.get(paramNames[0]));
            for (int i = 1; i < paramNames.length; ++i) {
                s.append("").append(paramNames[i]).append("").append(
                    parameterValues.get(paramNames[i]));
                if (brief) break;
            }
            s.append("");
        }

        boolean hasOutParams = false;
        // The scan stops at the first slot that holds an OutParameter. When there is none, the
        // positional section is left out entirely.
        for (int i = 0; i < outParameters.length && !hasOutParams; ++i)
        {
            if (outParameters[i] != null) {
                hasOutParams = true;
            }
            if (brief) break;
        }
        if (hasOutParams)
        {
            s.append(decrypt(""));
            // hasOutParams means the array has at least one slot, so slot 0 exists. An
            // unregistered slot prints as a literal instead of an OutParameter, which keeps
            // entries in position order.
            s.append(outParameters[0] == null ? "" : outParameters[0].toString());
            for (int i = 1; i < outParameters.length; ++i)
            {
                s.append("").append(outParameters[i] == null ? "" : outParameters[i].toString());
                if (brief) break;
            }
            s.append("");
        }

        if (!outParametersByName.isEmpty()) {
            String[] paramNames =
                (String[]) outParametersByName.keySet().toArray(new String[0]);
            // Named out-parameters are ordered by OutParameterNameComparator, built with this
            // statement, rather than by plain string order.
            java.util.Arrays.sort(paramNames,
                new OutParameterNameComparator(this));

            s.append(decrypt(""));
            s.append(paramNames[0]).append("").append(
                outParametersByName.get(paramNames[0]));
            for (int i = 1; i < paramNames.length; ++i) {
                s.append("").append(paramNames[i]).append("").append(
                    outParametersByName.get(paramNames[i]));
                if (brief) break;
            }
            s.append("");
        }

        s.append("");
        // The string is built before the flag change below, so this call's own output is not
        // affected by it.
        String ret = s.toString();
        if (NestedException.verbose) {
            // When NestedException.verbose is set, DebugStatement.verbose becomes the opposite of
            // the value read at entry. A later toString then runs in the other mode.
            DebugStatement.verbose = !brief;
        }
        return ret;
    }

    // Decodes an obfuscated string by XOR-ing each character with a
    // rotating five-value key.
    private static String decrypt(String sEncrypted)
    {
        // An empty input returns at once. The do-while below would otherwise index an empty array.
        if (sEncrypted.length() == 0) return sEncrypted;
        int nKey;
        char[] arr = sEncrypted.toCharArray();
        int nLen = arr.length;
        int i = 0;
        do
        {
            // The key cycles with period five, so characters 0, 5 and 10 share a key, as do 1, 6
            // and 11.
            switch (i % 5)
            {
            case 0:
                nKey = '`';
                break;
            case 1:
                nKey = 'L';
                break;
            case 2:
                nKey = 'L';
                break;
            case 3:
                nKey = '&';
                break;
            default:
                nKey = '"';
                break;
            }
            arr[i] = (char) (arr[i] ^ nKey);
            ++i;
        }
        while (i < nLen);
        return new String(arr);
    }
}
