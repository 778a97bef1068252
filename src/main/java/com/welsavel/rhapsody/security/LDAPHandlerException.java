package com.welsavel.rhapsody.security;

/**
 * LDAPHandlerExceptions are thrown during certificate or keystore processing
 * of the LDAP server.
 */
public class LDAPHandlerException extends Exception {
    /**
     * Create a new LDAPHandlerException with the given message.
     *
     * @param msg the exception message.
     */
    public LDAPHandlerException(String msg) {
        super(msg);
    }

    /**
     * Create a new LDAPHandlerException with the given message and
     * underlying cause.
     *
     * @param msg   the exception message.
     * @param cause the underlying exception.
     */
    public LDAPHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
