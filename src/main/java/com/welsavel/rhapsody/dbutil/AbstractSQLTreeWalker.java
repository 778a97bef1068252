/*
 * Holds a tree of SQL statements together with one main and any number of secondary database
 * connections, and manages those connections as a group. The constructor stores its arguments and
 * opens every connection at once with the given autoCommit setting, so a
 * DBConnectionFailedException from any connection stops construction. Statements bound to another
 * database find their connection by name through getDBConnection. Commit, rollback and close each
 * cover the main connection and the secondary list. Logging goes through helpers that do nothing
 * until setLogger supplies a logger.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.TreeNode;

import java.sql.SQLException;
import java.util.List;

public abstract class AbstractSQLTreeWalker implements DBConnectionController {

    protected DatabaseConnection mainDBConnection;
    /**
     * Raw list whose elements are cast to DatabaseConnection on every access. Null and empty both
     * mean a single-database setup, as multipleDBs checks.
     */
    protected List secondaryDBConnections;

    protected TreeNode sqlTreeRoot;

    protected Logger logger;
    /**
     * Also controls commit and rollback: when true, both return at once without touching any
     * connection.
     */
    protected boolean autoCommit;

    /**
     * Stored here but not read within this class.
     */
    protected boolean convertNullFields;

    public AbstractSQLTreeWalker(
        DatabaseConnection mainDBConnection, List secondaryDBConnections,
        boolean autoCommit, boolean convertNullFields) throws DBConnectionFailedException {

        this.mainDBConnection = mainDBConnection;
        this.secondaryDBConnections = secondaryDBConnections;
        this.autoCommit = autoCommit;
        this.convertNullFields = convertNullFields;

        // Connections are opened inside the constructor, so a new instance already has main and
        // secondary connections connected with autoCommit applied.
        openAllConnections(autoCommit);
    }

    public TreeNode getSQLTreeRoot() {
        return sqlTreeRoot;
    }

    public void setSqlTree(TreeNode sqlTree) {
        this.sqlTreeRoot = sqlTree;
    }

    public void reset() {
        this.sqlTreeRoot = null;
    }

    public void duplicate(TreeNode originalSQLTree) throws Exception {
        // Replaces the current tree with a copy of the given tree, built through a
        // StatementDuplicator that is handed this walker.
        sqlTreeRoot = originalSQLTree.duplicate(null, new StatementDuplicator(this));
    }

    public boolean multipleDBs() {
        return (secondaryDBConnections != null) && (secondaryDBConnections.size() > 0);
    }

    public DatabaseConnection getDBConnection(String stmtDB) {
        // A null or empty database name, or a walker with no secondaries, gets null here; the main
        // connection is never returned by this method.
        if ((stmtDB == null) || (stmtDB.length() <= 0) || (!multipleDBs()))
            return null;

        // Linear, case-insensitive match on getName, where the first match wins. For example
        // "Sales" finds a connection named "SALES".
        for (int i=0; i<secondaryDBConnections.size(); i++) {
            DatabaseConnection c = (DatabaseConnection) secondaryDBConnections.get(i);
            if (stmtDB.equalsIgnoreCase(c.getName()))
                return c;
        }

        return null;
    }

    public void openAllConnections(boolean autoCommit) throws DBConnectionFailedException {

        // open the connection to Main database and set the autoCommit property
        mainDBConnection.connect(autoCommit);

        if (multipleDBs()) {

            // open all connections to the Secondary databases and
            // set the autoCommit property
            for (int i=0; i<secondaryDBConnections.size(); i++)
                ((DatabaseConnection) (secondaryDBConnections.get(i))).connect(autoCommit);
        }
    }

    /**
     * Commits main first, then each secondary in list order. If a secondary commit fails,
     * everything is rolled back and the original SQLException is rethrown; a rollback failure at
     * that point is dropped so the commit error reaches the caller.
     */
    public void commitAllTransactions() throws SQLException {
        // If autoCommit == true, no need for commit
        if (autoCommit) return;

        // commit Main db transaction
        mainDBConnection.getDBConnection().commit();

        if (multipleDBs()) {
            try {
                // commit transactions of all Secondary databases
                for (int i=0; i < secondaryDBConnections.size(); i++)
                    ((DatabaseConnection) (secondaryDBConnections.get(i))).commit();
            } catch (SQLException e) {
                // if exception occur, rollback all transactions
                try {
                    rollbackAllTransactions();
                } catch (RollBackFailedException ex) {
                }
                throw e;
            }
        }
    }

    /**
     * Keeps going past individual failures so every connection gets a rollback attempt, then
     * reports all failures together as one RollBackFailedException.
     */
    public void rollbackAllTransactions() throws RollBackFailedException {
        // If autoCommit == true, no need for rollback
        if (autoCommit) return;

        debug(decodeString(""));

        boolean failed = false;
        String message = "";

        if (multipleDBs()) {
            // Secondaries are rolled back in reverse list order, before the main connection.
            for (int i=(secondaryDBConnections.size() - 1); i >= 0; i--) {
                DatabaseConnection c = (DatabaseConnection) (secondaryDBConnections.get(i));
                try {
                    c.rollback();
                } catch (SQLException e) {
                    failed = true;
                    // The first failure starts the message and later ones are appended after a
                    // separator.
                    if (message.length() == 0)
                        message = c.getName()+""+e.getMessage();
                    else
                        message = message+decodeString("")+c.getName()+""+e.getMessage();
                }
            }
        }

        try {
            mainDBConnection.getDBConnection().rollback();
        } catch (SQLException e) {
            failed = true;
            message = decodeString("")+e.getMessage();
        }

        // Thrown only after every connection has been tried.
        if (failed)
            throw new RollBackFailedException(decodeString("")+message);
    }

    /**
     * Closes secondaries then main, ignoring SQL errors so that one failing close does not stop
     * the others.
     */
    public void closeAllConnections() {

        if (multipleDBs()) {
            for (int i=0; i<secondaryDBConnections.size(); i++) {
                DatabaseConnection c = (DatabaseConnection) (secondaryDBConnections.get(i));
                try {
                    c.closeDBConnection();
                } catch (SQLException e) { /* ignore */ }
            }
        }

        try {
            mainDBConnection.getDBConnection().close();
        } catch (SQLException e) { /* ignore */ }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Each logging helper checks logger first, so calls are no-ops until setLogger has been
     * called.
     */
    protected void debug(String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    protected void debug(String message, Throwable cause) {
        if (logger != null) {
            logger.debug(message, cause);
        }
    }

    protected void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    protected void info(String message, Throwable cause) {
        if (logger != null) {
            logger.info(message, cause);
        }
    }

    protected void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        }
    }

    protected void warn(String message, Throwable cause) {
        if (logger != null) {
            logger.warn(message, cause);
        }
    }

    protected void error(String message) {
        if (logger != null) {
            logger.error(message);
        }
    }

    protected void error(String message, Throwable cause) {
        if (logger != null) {
            logger.error(message, cause);
        }
    }

    // XORs every character with a repeating 5-value key
    private static String decodeString(String src) {
        if (src.length() == 0) return src;
        char[] ca = src.toCharArray();
        int length = ca.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {case 0: key = 11; break; case 1: key = 15; break; case 2: key = 59; break; case 3: key = 106; break; default: key = 5; break;}
            ca[i] = (char) (ca[i] ^ key);
            i++;
        } while (i < length);
        return new String(ca);
    }
}
