/*
 * Contract for a set of named database connections that are opened, looked up by name, committed,
 * rolled back and closed together.
 */
package com.welsavel.rhapsody.dbutil;

import java.sql.SQLException;

public interface DBConnectionController {

    public boolean multipleDBs();

    public DatabaseConnection getDBConnection(String db_name);

    public void openAllConnections(boolean autoCommit) throws DBConnectionFailedException;

    public void commitAllTransactions() throws SQLException;

    public void rollbackAllTransactions() throws RollBackFailedException;

    public void closeAllConnections();

}
