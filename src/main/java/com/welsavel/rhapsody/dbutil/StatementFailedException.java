package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * This exception indicates that an error occured while a Statement object was being
 * processed by a SQL Processor.
 */
public class StatementFailedException extends RhapsodyException {

    /**
     * Constructs an instance of <code>StatementFailedException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public StatementFailedException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>StatementFailedException</code> with the specified detail message
     * and the originating cause of this exception.
     * 
     * @param msg the detail message.
     * @param cause The initial exception that caused this exception to be created.
     */
    public StatementFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
}
