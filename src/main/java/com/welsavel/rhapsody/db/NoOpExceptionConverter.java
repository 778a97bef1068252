/*
 * Implements DBExceptionConverter by doing nothing, so no SQLException is converted or rethrown.
 */
package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.sql.SQLException;

final class NoOpExceptionConverter implements DBExceptionConverter
{
    public final void convertSQLException(SQLException se) throws DBExecutionException
    {
        
    }
}
