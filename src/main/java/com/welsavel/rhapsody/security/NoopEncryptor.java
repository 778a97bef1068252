package com.welsavel.rhapsody.security;

/**
 * NoopEncryptor does nothing; strings are returned unchanged.
 */
public class NoopEncryptor implements Encryptor {
    public NoopEncryptor() {
        // Nothing happens
    }
    public String encrypt(String s) throws EncryptorException {
        return s;
    }

    public String decrypt(String s) throws EncryptorException {
        return s;
    }

    public boolean isEncrypted(String s) {
        return false;
    }
}
