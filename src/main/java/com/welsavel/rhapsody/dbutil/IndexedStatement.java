/*
 * Holds one SQL statement or stored-procedure call, its ordered parameter list, and the options
 * for reading its results. The statement starts as SQL text; duplicate makes a copy whose
 * statement is prepared on a given DatabaseConnection, as a CallableStatement when procedure is
 * set and as a PreparedStatement otherwise. Before execution, generatePreparedStatement or
 * generateCallableStatement looks up each Parameter's value in a ParameterMap and binds it at its
 * one-based JDBC position. Copies share the parameter list and all maps with the instance they
 * came from.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.xpath.XPathException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedStatement {

    /**
     * Holds either SQL text as a String, before duplicate, or the prepared JDBC statement in a
     * copy; duplicate casts it to String and the generate methods cast it to a statement type.
     */
    private Object statement;

    /**
     * Order matters: element i binds to JDBC parameter i+1.
     */
    private List params; // of Parameter class

    private boolean procedure;
    private String resultSetParam;
    private String iteratingElement;

    private String database;
    private DatabaseConnection dbConnection;

    private Test test;

    // resultSet max number of rows
    private int maxResultRows;

    private String executionMethod;

    /**
     * oneLineResultSet and nullResultSetErrorOn start true, readFirstLine and readAllLines start
     * false; this class only stores and copies them.
     */
    private boolean oneLineResultSet = true;

    private boolean readFirstLine;
    private boolean readAllLines;

    private boolean nullResultSetErrorOn = true;

    /**
     * The full constructor stores the caller's substituteFields and defaultValues maps as given;
     * the other constructors create empty ones.
     */
    private Map substituteFields;

    private Map defaultValues;

    private Map substituteOutParameters;

    private String elementCountProperty;

    // of ColumnValue class
    private List welsavelPathPropertyList;

    public IndexedStatement() {
        this.params = new ArrayList();
        substituteFields = new HashMap();
        defaultValues = new HashMap();
        substituteOutParameters = new HashMap();
        welsavelPathPropertyList = new ArrayList();
    }

    /**
     * The params list is stored as passed, so later changes by the caller are seen here.
     */
    public IndexedStatement(Object statement, ArrayList params, String iterationElement) {
        this.statement = statement;
        this.params = params;
        this.iteratingElement = iterationElement;

        this.substituteFields = new HashMap();
        this.defaultValues = new HashMap();
        this.substituteOutParameters = new HashMap();
        this.welsavelPathPropertyList = new ArrayList();
    }

    public IndexedStatement(
        Object statement, ArrayList params, String iterationElement,
        boolean oneLineResultSet, boolean nullResultSetErrorOn, HashMap substituteFields,
        HashMap defaultValues) {

        this.statement = statement;
        this.params = params;
        this.iteratingElement = iterationElement;
        this.oneLineResultSet = oneLineResultSet;
        this.nullResultSetErrorOn = nullResultSetErrorOn;
        this.substituteFields = substituteFields;
        this.defaultValues = defaultValues;
        this.substituteOutParameters = new HashMap();
        this.welsavelPathPropertyList = new ArrayList();
    }

    public Object getStatement() {
        return statement;
    }

    public void setStatement(Object statement) {
        this.statement = statement;
    }

    /**
     * Also true for copies that duplicate made from null or empty SQL text.
     */
    public boolean isNullStatement() {
        return statement == null;
    }

    public List getParams() {
        return params;
    }

    public void setParams(ArrayList params) {
        this.params = params;
    }

    public boolean getProcedure() {
        return procedure;
    }

    public void setProcedure(boolean procedure) {
        this.procedure = procedure;
    }

    public String getResultSetParam() {
        return resultSetParam;
    }

    public void setResultSetParam(String resultSetParam) {
        this.resultSetParam = resultSetParam;
    }

    public String getIteratingElement() {
        return iteratingElement;
    }

    public void setIteratingElement(String iterationElement) {
        this.iteratingElement = iterationElement;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public DatabaseConnection getDBConnection() {
        return dbConnection;
    }

    public void setDBConnection(DatabaseConnection dbConn) {
        this.dbConnection = dbConn;
    }

    public boolean oneLineResultSet() {
        return oneLineResultSet;
    }

    public void setOneLineResultSet(boolean oneLineResultSet) {
        this.oneLineResultSet = oneLineResultSet;
    }

    public boolean readFirstLine() {
        return readFirstLine;
    }

    public void setReadFirstLine(boolean readFirstLine) {
        this.readFirstLine = readFirstLine;
    }

    public boolean readAllLines() {
        return readAllLines;
    }

    public void setReadAllLines(boolean readAllLines) {
        this.readAllLines = readAllLines;
    }

    public boolean nullResultSetErrorOn() {
        return nullResultSetErrorOn;
    }

    public void setNullResultSetErrorOn(boolean nullResultSetErrorOn) {
        this.nullResultSetErrorOn = nullResultSetErrorOn;
    }

    public Map getSubstituteFields() {
        return substituteFields;
    }

    public Map getDefaultValues() {
        return defaultValues;
    }

    public Map getSubstituteOutParameters() {
        return substituteOutParameters;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Test getTest() {
        return test;
    }

    public String getElementCountProperty() {
        return elementCountProperty;
    }

    public void setElementCountProperty(String elementCountProperty) {
        this.elementCountProperty = elementCountProperty;
    }

    public int getMaxResultRows() {
        return maxResultRows;
    }

    public void setMaxResultRows(int maxResultRows) {
        this.maxResultRows = maxResultRows;
    }

    public String getExecutionMethod() {
        return executionMethod;
    }

    public void setExecutionMethod(String executionMethod) {
        this.executionMethod = executionMethod;
    }

    public List getWelsavelPathPropertyList() {
        return welsavelPathPropertyList;
    }

    public void addToWelsavelPathPropertyList(ColumnValue cv) {
        this.welsavelPathPropertyList.add(cv);
    }

    /**
     * Every setting is copied by reference, so params, the maps and welsavelPathPropertyList are
     * shared with this instance; only statement and dbConnection differ.
     */
    public IndexedStatement duplicate(DatabaseConnection newDatabaseConnection) throws SQLException {
        IndexedStatement newIndexedStmt = new IndexedStatement();

        newIndexedStmt.params = this.params;
        newIndexedStmt.procedure = this.procedure;
        newIndexedStmt.resultSetParam = this.resultSetParam;
        newIndexedStmt.maxResultRows = this.maxResultRows;
        newIndexedStmt.test = this.test;
        newIndexedStmt.nullResultSetErrorOn = this.nullResultSetErrorOn;
        newIndexedStmt.oneLineResultSet = this.oneLineResultSet;
        newIndexedStmt.readFirstLine = this.readFirstLine;
        newIndexedStmt.readAllLines = this.readAllLines;
        newIndexedStmt.substituteFields = this.substituteFields;
        newIndexedStmt.elementCountProperty = this.elementCountProperty;
        newIndexedStmt.welsavelPathPropertyList = this.welsavelPathPropertyList;
        newIndexedStmt.defaultValues = this.defaultValues;
        newIndexedStmt.substituteOutParameters = this.substituteOutParameters;

        newIndexedStmt.iteratingElement = this.iteratingElement;

        newIndexedStmt.executionMethod = this.executionMethod;

        // data source for the statement
        newIndexedStmt.database = this.database;
        newIndexedStmt.dbConnection = newDatabaseConnection;

        // A null statement casts to a null String without error, and null or empty text gives a
        // copy whose statement is null.
        String stmt = (String) this.statement;

        if (this.statement == null || stmt.length() == 0) {
            newIndexedStmt.statement = null;
            return newIndexedStmt;
        }

        // When newDatabaseConnection is null nothing is prepared, and the copy's statement stays
        // null from the constructor.
        if (newDatabaseConnection != null) {
            Connection connection = newDatabaseConnection.getDBConnection();
            // A missing or closed connection is reported as an SQLException that names the
            // connection, before any prepare call.
            if (connection == null || connection.isClosed())
                throw new SQLException(decodeString("")+
                                       newDatabaseConnection.getName()+decodeString(""));

            // A copy prepared with prepareCall is later routed by generatePreparedStatement to
            // generateCallableStatement.
            if (procedure)
                newIndexedStmt.statement = connection.prepareCall(stmt);
            else
                newIndexedStmt.statement = connection.prepareStatement(stmt);
        }

        return newIndexedStmt;
    }

    /**
     * Binds values into the existing statement and returns that same object. statement must
     * already be a prepared statement, as set by duplicate with a connection.
     */
    public PreparedStatement generatePreparedStatement(
        ParameterMap parameterMap, String parameterContext,
        boolean convertNullFields) throws XPathException, SQLException {

        // CallableStatement extends PreparedStatement, so this check must come before the cast to
        // send procedure calls to the callable binding path.
        if (statement instanceof CallableStatement)
            return generateCallableStatement(
                        parameterMap, parameterContext, convertNullFields);

        PreparedStatement invocation = (PreparedStatement) statement;

        // JDBC treats 0, the field's default, as no row limit.
        invocation.setMaxRows(maxResultRows);

        for (int i=0; i < params.size(); i++) {
            Parameter param = (Parameter) params.get(i);
            String value = parameterMap.getValue(param, parameterContext);

            // With convertNullFields on, a missing value for a parameter whose getType() is 3
            // becomes an empty string and then follows the empty-value rules below.
            if (value == null && param.getType() == 3
                    && convertNullFields) {

                value = "";
            }

            // With a known column type, null binds as SQL NULL of that type. An empty string stays
            // text only for CHAR, VARCHAR and LONGVARCHAR and becomes NULL for other types, so ""
            // for an INTEGER column binds NULL.
            if (param.isColumnTypeKnown()) {
                if (value == null) {
                    invocation.setNull(i+1, param.getSqlType());
                    continue;
                }

                if (value.length() == 0) {
                    if (isCharacterType(param)) {
                        invocation.setObject(i+1, param.wrappedValue(value));
                        continue;
                    }

                    invocation.setNull(i+1, param.getSqlType());
                    continue;
                }

                invocation.setObject(i+1, param.wrappedValue(value));

            } else {
                // With an unknown column type the value, even null, goes to wrappedValue and
                // setObject without NULL handling.
                invocation.setObject(i+1, param.wrappedValue(value));
            }
        }

        return invocation;
    }

    /**
     * Unknown column types count as non-character, so the empty-text rule applies only to known
     * character columns.
     */
    private boolean isCharacterType(Parameter parameter) {
        if (!parameter.isColumnTypeKnown())
            return false;

        int sqlType = parameter.getSqlType();

        if (sqlType == java.sql.Types.CHAR ||
                sqlType == java.sql.Types.VARCHAR ||
                    sqlType == java.sql.Types.LONGVARCHAR)

            return true;

        return false;
    }

    /**
     * Uses the same rules as generatePreparedStatement, but passes raw strings to setObject
     * without wrappedValue and registers writable output parameters.
     */
    public CallableStatement generateCallableStatement(
        ParameterMap parameterMap, String parameterContext,
        boolean convertNullFields) throws XPathException, SQLException {

        CallableStatement invocation = (CallableStatement) statement;

        invocation.setMaxRows(maxResultRows);

        for (int i=0; i < params.size(); i++) {
            Parameter param = (Parameter) params.get(i);
            String value = parameterMap.getValue(param, parameterContext);

            if (param.getType() == 3 && value == null
                    && convertNullFields) {

                value = "";
            }

            // Parameters whose getType() is 5 are cast to OutParameter. Writable ones are
            // registered with their SQL type and get no input value, while others fall through and
            // are bound like inputs.
            if (param.getType() == 5 &&
                    ((OutParameter)param).isWritable()) {

                invocation.registerOutParameter(i+1, ((OutParameter)param).getSqlType());
                continue;
            }

            if (param.isColumnTypeKnown()) {
                if (value == null) {
                    invocation.setNull(i+1, param.getSqlType());
                    continue;
                }

                if (value.length() == 0) {
                    if (isCharacterType(param)) {
                        invocation.setObject(i+1, value);
                        continue;
                    }

                    invocation.setNull(i+1, param.getSqlType());
                    continue;
                }

                invocation.setObject(i+1, value);

            } else {
                invocation.setObject(i+1, value);
            }
        }

        return invocation;
    }

    // XORs every character with a repeating 5-value key
    private static String decodeString(String src) {
        if (src.length() == 0) return src;
        char[] ca = src.toCharArray();
        int length = ca.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {case 0: key = 19; break; case 1: key = 90; break; case 2: key = 75; break; case 3: key = 35; break; default: key = 121; break;}
            ca[i] = (char) (ca[i] ^ key);
            i++;
        } while (i < length);
        return new String(ca);
    }

} // end of IndexedStatement class
