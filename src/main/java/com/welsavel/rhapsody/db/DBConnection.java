package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Persistence layer connection wrapper.
 */
public class DBConnection implements Connection {
    /**
     * Statement string for checking the existence of the database tables
     */
    public final static String STMT_CHECK_TABLES = "";

    /**
     * Statement string for restoring messages.
     */
    public final static String STMT_RESTORE_MESSAGES = "";
    
    /**
     * Statement string for restoring messages with blob bodies.
     */
    public final static String STMT_RESTORE_MESSAGES_BLOB = "";

    /**
     * Statement string for returning the number of alive messages.
     */
    public final static String STMT_ALIVE_MESSAGE_COUNT = "";

    /**
     * Statement String to return the number of alive messages by destination
     */
    public final static String STMT_ALIVE_MESSAGE_COUNT_BY_DESTINATION = "";

    /**
     * Statement string for retrieving the most recently issued message field
     * key.
     */
    public final static String STMT_LAST_USERFIELDID = "";

    /**
     * Statement string for retrieving the most recently issued message body
     * key.
     */
    public final static String STMT_LAST_MSGBODYID = "";

    /**
     * Statement string for retrieving the most recently issued message key.
     */
    public final static String STMT_LAST_MSGID = "";

    /**
     * Statement string for retrieving the most recently issued message source
     * key.
     */
    public final static String STMT_LAST_SOURCEID = "";

    /**
     * Statement string for retrieving the most recently issued message route
     * key.
     */
    public final static String STMT_LAST_ROUTEDBID = "";

    /**
     * Statement string for retrieving the most recently issued message
     * destination key.
     */
    public final static String STMT_LAST_DESTINATIONDBID = "";

    /**
     * Statement string for retrieving the data for a message instance.
     */
    public final static String STMT_SELECT_MESSAGE = "";

    /**
     * Statement string for persisting a message instance.
     */
    public final static String STMT_INSERT_MESSAGE = "";

    /**
     * Statement string for updating a message instance.
     */
    public final static String STMT_UPDATE_MESSAGE = "";

    /**
     * Statement string for killing a message instance.
     */
    public final static String STMT_KILL_MESSAGE = "";

    /**
     * Statement string for retrieving a message body instane.
     */
    public final static String STMT_SELECT_MESSAGE_BODY = "";

    /**
     * Statement string for persisting a message body instane.
     */
    public final static String STMT_INSERT_MESSAGE_BODY = "";

    /**
     * Statement string for killing a message body instane.
     */
    public final static String STMT_KILL_MESSAGE_BODY = "";

    /**
     * Statement string for persisting user fields.
     */
    public final static String STMT_INSERT_USER_FIELDS = "";

    /**
     * Statement string for persisting msg elapsed time
     */
    public final static String STMT_INSERT_MSGELAPSEDTIME = "";

    /**
     * Statement string for restoring messages by destination.
     */
    public final static String STMT_RESTORE_MESSAGES_BY_DESTINATION = "";

    /**
     * Statement String that retrieves an existing source.
     */
    public final static String STMT_SELECT_SOURCE = "";

    /**
     * Statement String that retrieves an existing source id.
     */
    public final static String STMT_SELECT_SOURCEID = "";

    /**
     * Statement String that inserts a new source.
     */
    public final static String STMT_CREATE_SOURCE = "";

    /**
     * Statement String that retrieves an existing route id.
     */
    public final static String STMT_SELECT_ROUTEID = "";

    /**
     * Statement String that retrieves an existing route.
     */
    public final static String STMT_SELECT_ROUTE = "";

    /**
     * Statement String that inserts a new route.
     */
    public final static String STMT_CREATE_ROUTE = "";

    /**
     * Statement String that retrieves an existing destination id.
     */
    public final static String STMT_SELECT_DESTINATIONID = "";

    /**
     * Statement String that retrieves an existing destination.
     */
    public final static String STMT_SELECT_DESTINATION = "";

    /**
     * Statement String that inserts a new destination.
     */
    public final static String STMT_CREATE_DESTINATION = "";

    /**
     * Statement String that retrieves the oldest live message
     */
    public final static String GET_OLDEST_LIVE_MESSAGE = "";

    /**
     * Statement String that deletes archived messages
     */
    public final static String STMT_DELETE_ARCHIVED_MESSAGES = "";

    /**
     * Statement String that deletes old dead messages
     */
    public final static String STMT_DELETE_DEAD_MESSAGES_OLD = "";

    /**
     * Statement String that retrieves the oldest live message body
     */
    public final static String GET_OLDEST_LIVE_MESSAGE_BODY = "";

    /**
     * Statement String that deletes archived message bodies
     */
    public final static String STMT_DELETE_ARCHIVED_MESSAGE_BODIES = "";

    /**
     * Statement String to delete from messages table
     */
    public final static String STMT_DELETE_MESSAGES = "";
    
    /**
     * Statement String to delete from user(message) fields table
     */
    public final static String STMT_DELETE_USER_FIELDS = "";
   
    /**
     * Statement String to delete from the table used for tracking a message
     */
    public final static String STMT_DELETE_MESSAGE_TRACKING_INFO = "";

    /**
     * Statement String to delete from bodies table
     */
    public final static String STMT_DELETE_BODIES = "";
    
    /**
     * Statement String to delete from table for tracking
     */
    public final static String STMT_DELETE_MESSAGE_TRACKING_EVENTS = "";

    /**
     * Statement String to delete from audit events table
     */
    public final static String STMT_DELETE_AUDIT_EVENTS = "";

    /**
     * Statement to delete from audit_event_parameters table
     */
    public final static String STMT_DELETE_AUDIT_EVENT_PARAMETERS = "";
    /**
     * Statement String to delete ebXML messages
     */
    public final static String STMT_DELETE_EBXML_MESSAGES = "";

    /**
     * Statement String to delete from logging table
     */
    public final static String STMT_DELETE_LOGGING_EVENTS = "";


    /**
     * Statement String to delete tracked messages from the track table
     */
    public final static String STMT_DELETE_TRACKED_MESSAGES = "";

    /**
     * Statement String to delete tracking events from the audith tracking table
     */
    public final static String STMT_DELETE_TRACKING_AUDIT_EVENTS = "";

    /**
     * Statement String to delete tracking events parameters from the audit tracking table
     */
    public final static String STMT_DELETE_TRACKING_AUDIT_EVENT_PARAMETERS = "";
    
    /**
     * Statement String to delete from messages table individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_MESSAGES = "";
    
    /**
     * Statement String to delete from user(message) fields table individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_USER_FIELDS = "";
   
    /**
     * Statement String to delete from the message tracking table individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_MESSAGE_TRACKING_INFO = "";

    /**
     * Statement String to delete from bodies table individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_BODIES = "";
    
    /**
     * Statement String to delete from table for tracking individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_MESSAGE_TRACKING_EVENTS = "";

    /**
     * Statement String to delete logging events individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_LOGGING_EVENTS = "";

    /**
     * Statement String to delete tracked messages from the track table individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_TRACKED_MESSAGES = "";
    
    /**
     * Statement String to delete tracking audit events individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_TRACKING_AUDIT_EVENTS = "";

    /**
     * Statement String to delete tracking audit event parameters individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_TRACKING_AUDIT_EVENT_PARAMETERS = "";
    
    /**
     * Statement String to select messages from table that are to be deleted individually
     */
    public final static String STMT_INDIVIDUAL_SELECT_FOR_DELETE_MESSAGES = "";
    
    /**
     * Statement String to select tracked messages from table that are to be deleted individually
     */
    public final static String STMT_INDIVIDUAL_SELECT_FOR_DELETE_TRACKED_MESSAGES = "";

    /**
     * Statement String to select logging events that are to be deleted individually
     */
    public final static String STMT_INDIVIDUAL_SELECT_FOR_DELETE_LOGGING_EVENTS = "";
    
    /**
     * Statement String to count the bodies of a message that is to be deleted individually
     */
    public final static String STMT_INDIVIDUAL_MSG_BODY_COUNT = "";
    
    /**
     * Statement String to delete from elapsedTime table individually
     */
    public final static String STMT_INDIVIDUAL_DELETE_ARCHIVED_MESSAGE_ELAPSEDTIMES = "";

    /**
     * Statement String to delete audit events from the audit events table for
     * a particular message
     */
    public final static String STMT_INDIVIDUAL_DELETE_AUDIT_EVENTS = "";

    /**
     * Statement to delete audit event parameters from the audit event table for
     * a particular message
     */
    public final static String STMT_INDIVIDUAL_DELETE_AUDIT_EVENT_PARAMETERS = "";

    /**
     * Statement String to select a message from the table used for audit events individually
     */
    public final static String STMT_INDIVIDUAL_SELECT_FOR_DELETE_AUDIT_EVENTS = "";

    /**
     * Statement String to delete all transient messages
     */
    public final static String STMT_DELETE_ALL_TRANSIENT_MESSAGES = "";
    
    /**
     * Statement String to delete a limited number of transient messages
     */
    public final static String STMT_DELETE_LTD_TRANSIENT_MESSAGES = "";
    
    /**
     * Statement String to delete transient message bodies
     */
    public final static String STMT_DELETE_TRANSIENT_BODIES = "";
    
    /**
     * Statement String to delete elapsedTime
     */
    public final static String STMT_DELETE_ARCHIVED_MESSAGE_ELAPSEDTIMES = "";

    /**
     * Select the last archive date time.
     */
    public final static String STMT_SELECT_LAST_ARCHIVED_DATETIME = "";

    /**
     * Statement String to insert a message stats record
     */
    public final static String STMT_CREATE_MESSAGE_STATS = "";

    /**
     * Statement for getting all users
     */
    public final static String STMT_GET_USERS = "";

    /**
     * Statement for getting all roles
     */
    public final static String STMT_GET_ROLES = "";

    /**
     * Statement for getting all users roles
     */
    public final static String STMT_GET_ALL_USER_ROLES = "";

    /**
     * Statement for getting the commands a Role Can Execute
     */
    public final static String STMT_GET_ROLE_COMMANDS = "";

    /**
     * Statement for getting a user's roles
     */
    public final static String STMT_GET_USER_ROLES = "";

    /**
     * Statement for inserting a new user
     */
    public final static String STMT_INSERT_USER = "";

    /**
     * Statement for retrieving a users password
     */
    public final static String STMT_GET_PASSWORD = "";

    /**
     * Statement for checking a user role
     */
    public final static String STMT_CHECK_USER_ROLE = "";

    /**
     * Statement for inserting a user role
     */
    public final static String STMT_INSERT_USER_ROLE = "";

    /**
     * Statement for checking for a role command
     */
    public final static String STMT_CHECK_ROLE_COMMAND = "";

    /**
     * Statement for inserting a role command
     */
    public final static String STMT_INSERT_ROLE_COMMAND = "";

    /**
     * Statement for deleting a role command
     */
    public final static String STMT_DELETE_ROLE_COMMAND = "";

    /**
     * Statement for deleting a user
     */
    public final static String STMT_DELETE_USER = "";

    /**
     * Statement for deleting a user's roles
     */
    public final static String STMT_DELETE_USER_ROLES = "";

    /**
     * Statement for deleting a user's role commands
     */
    public final static String STMT_DELETE_USER_ROLE_COMMANDS = "";

    /**
     * Statement for update a user's password
     */
    public final static String STMT_UPDATE_PASSWORD = "";

    /**
     * Statement for deleting a user's role
     */
    public final static String STMT_DELETE_USER_ROLE = "";

    /**
     * Statement for updating a counter.
     */
    public final static String STMT_UPDATE_COUNTER = "";

    /**
     * Statement for inserting a counter.
     */
    public final static String STMT_INSERT_COUNTER = "";

    /**
     * Statement for selecting a counter.
     */
    public final static String STMT_SELECT_COUNTER = "";

    /**
     * Statement for deleting a counter.
     */
    public final static String STMT_DELETE_COUNTER = "";

    /**
     * Statements for JS counter operations
     */
    public final static String STMT_SET_JS_COUNTER = "";

    public final static String STMT_GET_JS_COUNTER = "";

    public final static String STMT_CREATE_JS_COUNTER = "";

    public final static String STMT_DELETE_JS_COUNTER = "";
    
    /**
     * Statement for retrieving the most recently issued response code fields key.
     */
    public final static String STMT_LAST_RESPONSECODEFIELDSID = "";

    public final static String STMT_GET_RESPONSECODE_FIELDSID  = "";
    
    public final static String STMT_INSERT_RESPONSECODE_FIELDS = "";
    /**
     * Statement for retrieving the data tracking info
     */
    public final static String STMT_GET_DATA_TRACKINGINFO = "";

    /**
     * Statement for retrieving the most recently issued data tracking info key.
     */
    public final static String STMT_LAST_DATATRACKINGINFOID = "";

    public final static String STMT_GET_DATA_TRACKINGINFOID = "";

    public final static String STMT_INSERT_DATA_TRACKINGINFO = "";
    
    /**
     * Statement for retrieving the most recently issued msg tracking id key.
     */
    public final static String STMT_LAST_MSGTRACKINGID = "";

    public final static String STMT_GET_MSGTRACKINGID  = "";
    
    public final static String STMT_INSERT_MSGTRACKINGINFO = "";

    public final static String STMT_GET_STATUSCODE = "";
    
    public final static String STMT_UPDATE_STATUSCODE = "";

    public final static String STMT_INSERT_TRACKINGEVENT  = "";

    public final static String STMT_UPDATE_RESENDINFO = "";

    public final static String STMT_UPDATE_SENDINFO = "";

    /**
     * Statement for retrieving the most recently issued response key.
     */
    public final static String STMT_LAST_RESPONSEID = "";

    public final static String STMT_GET_RESPONSEID  = "";

    public final static String STMT_INSERT_RESPONSEINFO = "";

    public final static String STMT_UPDATE_TRACKINGINFO = "";

    public final static String STMT_GET_RESENDMSGS = "";

    public final static String STMT_GET_MSGTRACKINGINFO = "";

    public final static String STMT_CLEAR_LAST_SENT_ID = "";

    public final static String STMT_INSERT_TRACKED_MESSAGE = "";

    public final static String STMT_UPDATE_TRACKING_STATE = "";
    
    public final static String STMT_UPDATE_SENT_TRACKING_STATE = "";

    public final static String STMT_UPDATE_ACKTYPE = "";

    public final static String STMT_SELECT_LIVE_TRACKING_STATE = "";

    public final static String STMT_SELECT_LATELY_SENT_TRACKING_STATE = "";

    public final static String STMT_SELECT_LIVE_TRACKING_STATE_BY_CONTROL_ID = "";

    public final static String STMT_SELECT_LATELY_SENT_TRACKING_STATE_BY_CONTROL_ID = "";

     /**
     * Statement to insert a tracking audit event to the table
     */
    public final static String STMT_INSERT_TRACKING_AUDIT_EVENT = "";
    
    /**
     * Statement to insert a tracking audit event parameter to the table
     */
    public final static String STMT_INSERT_TRACKING_AUDIT_EVENT_PARAMETER = "";
    
    /**
     * Statement String to delete a single tracked message from the table
     */
    public final static String STMT_DELETE_SINGLE_TRACKED_MESSAGE = "";
    
    /**
     * Statement String to delete auditTracking event parameter associated with one particular messages audit tracking events
     */
    public final static String STMT_DELETE_SINGLE_TRACKING_AUDIT_EVENT_PARAMETER = "";
    
    /**
     * Statement String to delete auditTracking event associated with one particular message
     */
    public final static String STMT_DELETE_SINGLE_TRACKING_AUDIT_EVENT = "";
    
    /**
     * Statment for retrieving the next tracking ID in the table
     */
    public final static String STMT_SELECT_NEXT_TRACKING_ID ="";
    
    /**
     * Statment for retrieving the next tracking EVENT  ID in the table
     */
    public final static String STMT_SELECT_NEXT_TRACKING_EVENT_ID ="";
    
    /**
     * Statement for getting the commpoint id
     */
    public final static String STMT_GET_COMM_POINT_ID_FOR_TRACK ="";

    public final static String STMT_GET_RESENDABLE_MESSAGES = "";

    public final static String STMT_INSERT_AUDIT_EVENT = "";

    public final static String STMT_INSERT_AUDIT_EVENT_PARAMETER = "";
    
    public final static String STMT_LAST_AUDIT_EVENT_ID = "";

    public final static String STMT_UPDATE_AUDIT_EVENT = "";
   
    public final static String STMT_RETRIEVE_LAST_LOGGING_ID = "";

    public final static String STMT_INSERT_LOGGING_EVENT = "";
    
    public final static String STMT_LOAD_CURRENT_BATCH_FILE = "";

    public final static String STMT_STORE_CURRENT_BATCH_FILE = "";

    public final static String STMT_CLEAR_CURRENT_BATCH_FILE = "";
    
    public final static String STMT_UPDATE_CURRENT_BATCH_FILE = "";
    
    
    /**
     * Identifies the type as an outgoing message instance.
     */
    public final static int OUTGOING_MSG_TYPE_ID = 1;

    /**
     * Creates a new database connection from the supplied source connection
     * and disables its auto-commit.
     */
    DBConnection(DBManager manager, Connection conn) throws SQLException {
        this.manager = manager;
        this.delegate = conn;
        this.delegate.setAutoCommit(false);
    }

    /**
     * Returns whether the current transaction has been ended (committed or
     * rolled back).
     * 
     * @return transaction ended flag
     */
    boolean isTransactionEnded() {
        return transactionEnded;
    }

    /**
     * Resets the transaction ended flag.
     */
    void resetTransactionState() {
        transactionEnded = false;
    }

    /**
     * Returns the cached prepared statement for the supplied statement name,
     * preparing it on first use.
     */
    public PreparedStatement getPreparedStmt(String name) throws SQLException {
        PreparedStatement pstmt = (PreparedStatement) preparedStatements.get(name);
        if (pstmt == null) {
            try {
                pstmt = delegate.prepareStatement(manager.getSQLCommand(name));
                preparedStatements.put(name, pstmt);
            } catch (SQLException e) {
                handleSqlError(e);
                throw e;
            }
        }
        pstmt.clearParameters();
        return pstmt;
    }

    public ResultSet executeQuery(String statement) throws SQLException {
        ResultSet rs = null;
        try {
            String sqlCmd = manager.getSQLCommand(statement);
            Statement stmt = delegate.createStatement();
            stmt.closeOnCompletion(); // closed with the result set that the caller closes
            rs = stmt.executeQuery(sqlCmd);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
        return rs;
    }

    /**
     * Releases a database connection.
     */
    public void release() {
        manager.releaseConnection(this);
    }

    /**
     * Closes the underlying connection and marks this connection as dead.
     */
    public void cleanup() {
        try {
            delegate.close();
        } catch (Exception e) {
            // Ignore
        }
        dead = true;
    }

    /**
     * Releases the connection back to the manager.
     */
    public void close() throws SQLException {
        manager.releaseConnection(this);
    }

    public Statement createStatement() throws SQLException {
        try {
            return delegate.createStatement();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            return delegate.prepareStatement(sql);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        try {
            return delegate.prepareCall(sql);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public String nativeSQL(String sql) throws SQLException {
        try {
            return delegate.nativeSQL(sql);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void setAutoCommit(boolean sets) throws SQLException {
        if (sets) {
            throw new SQLException(decode(""));
        }
    }

    public boolean getAutoCommit() throws SQLException {
        try {
            return delegate.getAutoCommit();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void commit() throws SQLException {
        try {
            delegate.commit();
            transactionEnded = true;
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void rollback() throws SQLException {
        try {
            delegate.rollback();
            transactionEnded = true;
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public boolean isClosed() throws SQLException {
        try {
            return delegate.isClosed();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        try {
            return delegate.getMetaData();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void setReadOnly(boolean s) throws SQLException {
        try {
            delegate.setReadOnly(s);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public boolean isReadOnly() throws SQLException {
        try {
            return delegate.isReadOnly();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void setCatalog(String catalog) throws SQLException {
        try {
            delegate.setCatalog(catalog);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public String getCatalog() throws SQLException {
        try {
            return delegate.getCatalog();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void setTransactionIsolation(int level) throws SQLException {
        try {
            delegate.setTransactionIsolation(level);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public int getTransactionIsolation() throws SQLException {
        try {
            return delegate.getTransactionIsolation();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            return delegate.getWarnings();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            delegate.clearWarnings();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            return delegate.createStatement(resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public Map getTypeMap() throws SQLException {
        try {
            return delegate.getTypeMap();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void setTypeMap(Map arg0) throws SQLException {
        try {
            delegate.setTypeMap(arg0);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }
    
    public boolean isDead() {
        return dead;
    }

    // Any SQL error closes the underlying connection and marks this one dead
    private void handleSqlError(SQLException e) {
        cleanup();
    }

    public void setHoldability(int holdability) throws SQLException {
        try {
            delegate.setHoldability(holdability);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public int getHoldability() throws SQLException {
        try {
            return delegate.getHoldability();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public Savepoint setSavepoint() throws SQLException {
        try {
            return delegate.setSavepoint();
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            return delegate.setSavepoint(name);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            delegate.rollback(savepoint);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            delegate.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String arg0, int autoGeneratedKeys) throws SQLException {
        try {
            return delegate.prepareStatement(arg0, autoGeneratedKeys);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String arg0, int[] columnIndexes) throws SQLException {
        try {
            return delegate.prepareStatement(arg0, columnIndexes);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String arg0, String[] columnNames) throws SQLException {
        try {
            return delegate.prepareStatement(arg0, columnNames);
        } catch (SQLException e) {
            handleSqlError(e);
            throw e;
        }
    }

    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }

    private DBManager manager;

    private Connection delegate;

    private HashMap preparedStatements = new HashMap();

    private boolean dead = false;

    private boolean transactionEnded = false;

    static Logger log = LogManager.getSystemLog();

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return delegate.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return delegate.createBlob();
	}

	public Clob createClob() throws SQLException {
		return delegate.createClob();
	}

	public NClob createNClob() throws SQLException {
		return delegate.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return delegate.createSQLXML();
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		return delegate.createStruct(typeName, attributes);
	}

	public boolean isValid(int timeout) throws SQLException {
		return delegate.isValid(timeout);
	}

	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		delegate.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		delegate.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return delegate.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return delegate.getClientInfo();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return delegate.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return delegate.unwrap(iface);
	}

	public void abort(Executor executor) throws SQLException {
		delegate.abort(executor);
	}

	public int getNetworkTimeout() throws SQLException {
		return delegate.getNetworkTimeout();
	}

	public String getSchema() throws SQLException {
		return delegate.getSchema();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	public void setSchema(String schema) throws SQLException {
		delegate.setSchema(schema);
	}
}
