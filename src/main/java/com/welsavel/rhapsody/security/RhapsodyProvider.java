package com.welsavel.rhapsody.security;

import java.security.Provider;

/**
 * Registers a JCA provider with one entry, mapping a key to the name of a class that is loaded by
 * name the first time the constructor runs.
 */
public final class RhapsodyProvider extends Provider {

    public RhapsodyProvider() {
        super(decodeString(""), 1.0, decodeString(""));
        // cachedClass keeps the loaded class, so Class.forName runs only on the first
        // construction.
        put(decodeString(""), (cachedClass == null ? (cachedClass = loadClass(decodeString(""))) : cachedClass).getName());
    }

    static Class cachedClass;
    /**
     * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException attached
     * as its cause.
     */
    static Class loadClass(String s) { try { return Class.forName(s); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); } }
    private static String decodeString(String s) {
        char c[] = s.toCharArray();
        for (int i = 0, n = c.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 114;
                    break;

                case 1:
                    c[i] ^= 3;
                    break;

                case 2:
                    c[i] ^= 126;
                    break;

                case 3:
                    c[i] ^= 49;
                    break;

                case 4:
                    c[i] ^= 84;
                    break;
            }
        }

        return new String(c);
    }
}
