/*
 * Thrown by DatabaseConnection.connect when opening a connection or setting its autoCommit mode
 * fails, wrapping the underlying SQLException.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class DBConnectionFailedException extends RhapsodyException {

    public DBConnectionFailedException(String message) {
        super(message);
    }

    public DBConnectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
