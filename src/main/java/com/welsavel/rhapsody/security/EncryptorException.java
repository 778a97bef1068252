package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * EncryptorException will be thrown during encryption/decryption problems.
 */
public class EncryptorException extends RhapsodyException {
    /**
     * Create a new EncryptorException with the given message.
     *
     * @param msg the exception message.
     */
    public EncryptorException(String msg) {
        super(msg);
    }

    /**
     * Create a new EncryptorException with the given message and nested
     * exception.
     *
     * @param msg    the exception message.
     * @param nested the nested exception.
     */
    public EncryptorException(String msg, Throwable nested) {
        super(msg, nested);
    }
}
