/*
 * Accepts only file names that begin with one fixed prefix produced by decode.
 * FileMessageBodyStore.cleanupMessageBodies lists its directory through this filter and parses
 * each accepted name as a date to decide what to delete.
 */
package com.welsavel.rhapsody.persistence;

import java.io.File;
import java.io.FilenameFilter;

class PrefixFileFilter implements FilenameFilter {
  private final FileMessageBodyStore store;


  PrefixFileFilter(FileMessageBodyStore store) {
    this.store = store;
  }

  public boolean accept(File dir, String name) {
    return name.startsWith(decode(""));
  }

  /** Unscrambles a string constant of this class. */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 94; break;
        case 1: key = 91; break;
        case 2: key = 70; break;
        case 3: key = 26; break;
        default: key = 65; break;
      }
      // XOR with the same key restores the char, so decode is its own inverse.
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
