/*
 * Checked exception for licence problems, created with no detail, a message, or a message and
 * cause.
 */
package com.welsavel.rhapsody.security;

/**
 * Represents a licence related exception.
 */
public final class LicenceException extends Exception {
    public LicenceException() {
        super();
    }

    
    public LicenceException(String s) {
        super(s);
    }
    
    
    public LicenceException(String s, Throwable t) {
        super(s, t);
    }
}
