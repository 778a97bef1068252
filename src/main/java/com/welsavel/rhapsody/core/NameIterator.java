/*
 * Produces candidate library names without end. Each call to next joins the owner's library name,
 * a counter from the owning ModuleClassLoader and a fixed suffix from decrypt. For a library named
 * "lib" and a counter value of 3, the name is "lib", then "3", then the suffix.
 */
package com.welsavel.rhapsody.core;

import java.util.Iterator;

class NameIterator implements Iterator {

    private final LibraryNameSource owner;

    NameIterator(final LibraryNameSource _owner) {
        super();
        owner = _owner;
    }

    /**
     * There is no end condition, so the caller decides when to stop asking for names.
     */
    public boolean hasNext() {
        return true;
    }

    public Object next() {
        return new StringBuffer()
                .append(
                        LibraryNameSource.getLibraryName(owner)
                )
                .append(
                        ModuleClassLoader.getAndIncrementCounter(
                            LibraryNameSource.getHost(owner)
                            )
               ).append(
            		   decrypt("")
               )
                .toString();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    private static String decrypt(String s) {
        if (s.length() == 0) return s;
        char[] decryptChar = s.toCharArray();
        int index = 0;
        // each character is XORed with a key that repeats every five positions
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 21;
                    break;
            }
            decryptChar[index] = (char) (decryptChar[index] ^ key);
            index++;
        } while (index < decryptChar.length);
        return new String(decryptChar);
    }

}
