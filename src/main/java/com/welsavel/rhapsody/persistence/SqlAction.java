package com.welsavel.rhapsody.persistence;

import java.sql.SQLException;

/**
 * An action that executes SQL.
 */
interface SqlAction
{
    void execute() throws SQLException;

}
