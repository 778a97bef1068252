/*
 * Orders two strings by their lower-cased forms, so "Apple" and "apple" compare as equal and "b"
 * sorts after "A". Instances come from the package-level constructor that takes a
 * PackageAccessTag, which only delegates to the private one.
 */
package com.welsavel.rhapsody.core;

import java.util.Comparator;

class CaseInsensitiveComparator implements Comparator {

    private final StateManager manager;

    private CaseInsensitiveComparator(final StateManager _manager) {
        manager = _manager;
    }

    /**
     * Both arguments are cast to String, so any other type raises ClassCastException, and
     * toLowerCase uses the default locale.
     */
    public int compare(final Object x, final Object y) {
        String outerDefocus = (String) x;
        String lenientFeature = (String) y;
        // A null argument is replaced by a string produced by decrypt, so toLowerCase is never
        // called on null.
        if (outerDefocus == null) {
            outerDefocus = decrypt("");
        }
        if (lenientFeature == null) {
            lenientFeature = decrypt("");
        }
        return outerDefocus.toLowerCase().compareTo(
            lenientFeature.toLowerCase()
            );
    }

    CaseInsensitiveComparator(
            final StateManager _manager,
            final PackageAccessTag tag) {
        this(_manager);
    }

    /**
     * An empty input returns before the do-while loop, which would otherwise read index zero of an
     * empty array.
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
                    key = 10;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 17;
                    break;
            }
            decryptChar[index] = (char) (decryptChar[index] ^ key);
            index++;
        } while (index < decryptChar.length);
        return new String(decryptChar);
    }

}
