/*
 * Exception carrying a message and an optional cause, built on RhapsodyException.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class InvalidTestException extends RhapsodyException {



    public InvalidTestException(String message) {
        super(message);
    }



    public InvalidTestException(String message, Throwable cause) {
        super(message, cause);
    }



} // end of InvalidTestException
