/*
 * Accepts a file name when it ends with either of two suffixes, each held as an encoded string and
 * decoded on every call; the directory argument is not consulted.
 */
package com.welsavel.rhapsody.core;

import java.io.File;
import java.io.FilenameFilter;

class FileSuffixFilter implements FilenameFilter {

  private final SystemConfiguration owner;

  FileSuffixFilter(SystemConfiguration owner) {
    this.owner = owner;
  }

  public boolean accept(File dir, String fileName) {
    if (fileName.endsWith(decodeString(""))) {
      return true;
    } else if (fileName.endsWith(decodeString(""))) {
      return true;
    }
    return false;
  }

    /**
     * XORs each character with one of five fixed keys chosen by index mod 5, so for the character
     * at index 6 the key is 116, since 6 % 5 = 1. Applying it twice gives back the input because
     * XOR undoes itself.
     */
    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int shift = 0;
            switch (i % 5) {
                case 0: {
                    shift = 78;
                    break;
                }
                case 1: {
                    shift = 116;
                    break;
                }
                case 2: {
                    shift = 66;
                    break;
                }
                case 3: {
                    shift = 126;
                    break;
                }
                default: {
                    shift = 23;
                    break;
                }
            }
            chars[i] ^= shift;
        }
        return new String(chars);
    }

}
