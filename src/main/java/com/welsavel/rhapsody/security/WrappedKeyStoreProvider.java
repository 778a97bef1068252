/*
 * Defines a JCA provider named by PROVIDER_NAME that registers a single entry pointing at the
 * WrappedKeyStoreSpi class name. The constructor is protected, so instances come only from
 * subclasses or from code in this package.
 */
package com.welsavel.rhapsody.security;

import java.security.Provider;

/**
 * A security provider that registers a key store implementation.
 */
public class WrappedKeyStoreProvider extends Provider {
    private static String info = decodeString("");
    /**
     * Read by the constructor, so its value at construction time becomes the provider's name.
     */
    public static String PROVIDER_NAME = decodeString("");


    static Class cachedClass;
    static Class loadClass(String s) { try { return Class.forName(s); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); } }
    /**
     * XORs each character with one of five values picked by index modulo 5; for example index 6
     * uses 6 % 5 = 1, the second value.
     */
    private static String decodeString(String s) {
        char c[] = s.toCharArray();
        for (int i = 0, n = c.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 120;
                    break;

                case 1:
                    c[i] ^= 64;
                    break;

                case 2:
                    c[i] ^= 54;
                    break;

                case 3:
                    c[i] ^= 12;
                    break;

                case 4:
                    c[i] ^= 86;
                    break;
            }
        }

        return new String(c);
    }

    protected WrappedKeyStoreProvider() {
        super(WrappedKeyStoreProvider.PROVIDER_NAME, 1.0, info);
        // Uses a class literal, so the class is resolved without a lookup by name, and cachedClass
        // is set on the first construction.
        put(decodeString(""), (cachedClass == null ? (cachedClass = WrappedKeyStoreSpi.class) : cachedClass).getName());
    }
}
