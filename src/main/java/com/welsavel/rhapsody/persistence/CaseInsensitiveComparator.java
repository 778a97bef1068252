package com.welsavel.rhapsody.persistence;

import java.util.Comparator;

/**
 * A {@code Comparator} that compares strings ignoring case;
 * {@code null} is replaced by a default string.
 */
class CaseInsensitiveComparator implements Comparator {
  private final Message message;

  
  /**
   * Create a new {@code CaseInsensitiveComparator} with a reference
   * to a {@code Message}. 
   *
   * @param message The {@code Message} that this {@code CaseInsensitiveComparator}
   *                belongs to.
   */
  CaseInsensitiveComparator(Message message) {
    this.message = message;
  }
  
  
  /**
   * @param left  An {@code Object} instance that must be a {@code String}
   *              or {@code null}.
   * @param right An {@code Object} instance that must be a {@code String}
   *              or {@code null}.
   */
  public int compare(Object left, Object right) {
    String lhs = (String)left;
    String rhs = (String)right;
    
    if (lhs == null) lhs = decode("");
    if (rhs == null) rhs = decode("");

    return lhs.toLowerCase().compareTo(rhs.toLowerCase());
  }
  
  
  /** Unscrambles a string constant of this class. */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 105; break;
        case 1: key = 29; break;
        case 2: key = 2; break;
        case 3: key = 27; break;
        default: key = 109; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
