/*
 * Accepts every file name that does not begin with one fixed prefix produced by decode.
 * FileMessageBodyStore.initBodyID lists its directory through this filter and reads the remaining
 * names as body IDs.
 */
package com.welsavel.rhapsody.persistence;

import java.io.File;
import java.io.FilenameFilter;

class NameExclusionFilter implements FilenameFilter {
  private final FileMessageBodyStore store;


  NameExclusionFilter(FileMessageBodyStore store) {
    this.store = store;
  }

  public boolean accept(File dir, String name) {
    return !name.startsWith(decode(""));
  }

  /** Unscrambles a string constant of this class. */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 112; break;
        case 1: key = 100; break;
        case 2: key = 92; break;
        case 3: key = 81; break;
        default: key = 9; break;
      }
      // XOR with the same key restores the char, so decode is its own inverse.
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
