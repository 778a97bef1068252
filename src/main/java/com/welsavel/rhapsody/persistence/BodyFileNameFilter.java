/*
 * Accepts a file name only when it begins with one fixed string and ends with another, both
 * produced by decode. FileMessageBodyStore.getMessageBody lists its directory through this filter
 * to find the index files it scans for a body ID.
 */
package com.welsavel.rhapsody.persistence;

import java.io.File;
import java.io.FilenameFilter;

class BodyFileNameFilter implements FilenameFilter {
  private final FileMessageBodyStore store;


  BodyFileNameFilter(FileMessageBodyStore store) {
    this.store = store;
  }

  public boolean accept(File dir, String name) {
    return name.startsWith(decode("")) && name.endsWith(decode(""));
  }

  /** Unscrambles a string constant of this class. */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 62; break;
        case 1: key = 59; break;
        case 2: key = 48; break;
        case 3: key = 47; break;
        default: key = 36; break;
      }
      // XOR with the same key restores the char, so decode is its own inverse.
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
