/*
 * Accepts files whose lower-cased name ends with a fixed suffix returned by decrypt, so the match
 * ignores the case of the name. The ModuleClassLoader passed in is kept as a field.
 */
package com.welsavel.rhapsody.core;

import java.io.File;
import java.io.FileFilter;

class FileExtensionFilter implements FileFilter {

    private final ModuleClassLoader source;

    FileExtensionFilter(final ModuleClassLoader _source) {
        source = _source;
    }

    /**
     * Only the name is checked, so a directory with a matching name also passes; toLowerCase uses
     * the default locale.
     */
    public boolean accept(final File file) {
        return file.getName().toLowerCase().endsWith(decrypt(""));
    }

    /**
     * XOR is its own inverse, so applying decrypt twice to a string gives back the original
     * string.
     */
    private static String decrypt(String s) {
        if (s.length() == 0) return s;
        char[] decryptChar = s.toCharArray();
        int index = 0;
        // each character is XORed with a key that repeats every five positions
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 96;
                    break;
            }
            decryptChar[index] = (char) (decryptChar[index] ^ key);
            index++;
        } while (index < decryptChar.length);
        return new String(decryptChar);
    }

}
