/*
 * Wraps a single JDBC Connection with the name, URL and credentials needed to open it. connect
 * opens the connection through RhapsodyDriverManager, reusing one that is still open, and applies
 * the autoCommit mode. commit, rollback and prepareStatement pass straight to the wrapped
 * connection, so connect must succeed before any of them is called. closeDBConnection releases the
 * connection and clears the reference so that a later connect opens a new one.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.db.RhapsodyDriverManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseConnection {

    private String name;
    private String url;
    private String username;
    private String password;
    private Connection connection;

    /**
     * Set by connect and cleared by closeDBConnection; not read within this class.
     */
    private boolean connected;

    public DatabaseConnection(String name) {
        this.connected = false;
        this.name = name;
    }

    public DatabaseConnection(String name, String url, String username, String password) {
        this.connected = false;
        this.name = name;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Loads the class through the thread's context class loader and creates an instance, which
     * runs class initialization, where JDBC drivers normally register with DriverManager; the
     * instance itself is discarded.
     */
    public void setDriver(String Driver_name) throws Exception {
        Class driver = Thread.currentThread().getContextClassLoader().loadClass(Driver_name);
        driver.newInstance();
    }

    public String getName() {
        // A null or empty name is replaced by a fixed value from decodeString instead of being
        // returned as is.
        if (name == null || name.length() == 0)
            return decodeString("");

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void connect(boolean autoCommit) throws DBConnectionFailedException {
        try {
            // A new connection is opened only when none exists or the previous one was closed, so
            // a repeated connect reuses the open connection.
            if (connection == null || connection.isClosed())
                connection = RhapsodyDriverManager.getInstance().getConnection(url, username, password);

        } catch (SQLException ex) {
            throw new DBConnectionFailedException(decodeString("")+name+
                                                       decodeString("")+url+decodeString(""), ex);
        }

        try {
            // Applied on every call, including to a reused connection, so connect can also switch
            // the autoCommit mode.
            connection.setAutoCommit(autoCommit);

        } catch (SQLException ex) {
            throw new DBConnectionFailedException(decodeString("")+name+
                        decodeString("")+autoCommit+"", ex);
        }

        // Reached only when both opening the connection and setting autoCommit succeeded.
        this.connected = true;
    }

    public Connection getDBConnection() {
        return connection;
    }

    public void closeDBConnection() throws SQLException {
        if (connection != null)
            connection.close();

        this.connected = false;
        // Clearing the reference makes the next connect open a new connection.
        connection = null;
    }

    /**
     * These three delegates throw NullPointerException if connect has never succeeded.
     */
    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    // XORs every character with a repeating 5-value key
    private static String decodeString(String src) {
        if (src.length() == 0) return src;
        char[] ca = src.toCharArray();
        int length = ca.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {case 0: key = 90; break; case 1: key = 103; break; case 2: key = 87; break; case 3: key = 48; break; default: key = 45; break;}
            ca[i] = (char) (ca[i] ^ key);
            i++;
        } while (i < length);
        return new String(ca);
    }
}
