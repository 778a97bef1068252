package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.sql.SQLException;

/**
 * Converts {@link java.sql.SQLException java.sql.SQLExceptions} to more user friendly versions.
 *
 * <p>As RDBMS often have a lot of vendor specific stuff, it can be useful to have
 * a translation of the errors returned from the SQL queries, into more specific and general
 * exceptions.  The convertor is expected to throw the appropriate translated exception.</p>
 *
 *
 */
public interface DBExceptionConverter {
    /**
     * Method which will throw a more precise exception based on the information in the
     * suppied SQLException.
     * @param sqlException the SQLException that needs to be translated.
     * @throws DBExecutionException the converted exception.
     */
    void convertSQLException(SQLException sqlException) throws DBExecutionException;
}
