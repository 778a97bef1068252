/*
 * Implements a case-insensitive filename filter. It compiles a wildcard string once into parallel
 * lists of step codes and literal tokens, then matches each name by walking those steps.
 * parseFilter fills tokenTypes and tokens, accept uses them in order with a moving position in the
 * name, and toPattern renders them back as text. setFilter replaces the filter and parses it
 * again.
 */
package com.welsavel.rhapsody.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public final class WildCardFilter implements FilenameFilter {
  /**
   * Holds one step code per parsed token, read in the same order as tokens; the array size sets
   * the maximum number of steps.
   */
  private int tokenTypes[] = new int[10];
  private int tokenCount = 0;
  /**
   * Holds literals only for FIND_LAST and EXPECT_PATTERN steps, so its index moves separately from
   * the tokenTypes index.
   */
  private ArrayList tokens = new ArrayList();

  public static final int MAX_CMDS = 10;

  /**
   * FIND_ANYTHING accepts the rest of the name, FIND_LAST jumps past the last occurrence of a
   * literal, EXPECT_NOTHING requires the name to be used up, and EXPECT_PATTERN requires a literal
   * at the current position.
   */
  public static final int FIND_ANYTHING = 1;
  public static final int FIND_LAST = 2;
  public static final int EXPECT_NOTHING = 3;
  public static final int EXPECT_PATTERN = 4;

  private String filter = null;

  public WildCardFilter(String filter) {
    this.filter = filter;
    parseFilter(filter);
  }

  protected void parseFilter(String filter) {
    int guard = Configuration.guard;
    if (tokens == null) {
      tokens = new ArrayList();
      if( guard != 0 ) tokens.clear();
    } else {
      tokens.clear();
    }
    tokenCount = 0;
    // A null filter compiles to one FIND_ANYTHING step, so every name is accepted.
    if (filter == null) {
      tokenTypes[tokenCount++] = FIND_ANYTHING;
      return;
    }
    // The filter is lower-cased here and the name is lower-cased in accept, so matching ignores
    // case.
    filter = filter.toLowerCase();
    int starStar = filter.indexOf(decryptString(""));
    while (starStar >= 0) {
      filter = filter.substring(0, starStar+1) + filter.substring(starStar+2);
      starStar = filter.indexOf(decryptString(""));
      if (guard != 0) break;
    }

    // The true flag makes the tokenizer return delimiter characters as tokens of their own, which
    // the loop then tests for.
    StringTokenizer st = new StringTokenizer(filter, "", true);
    String tok = null;
    while (st.hasMoreTokens()) {
      tok = st.nextToken();

      // When Configuration.guard is zero, a wildcard token followed by more text becomes FIND_LAST
      // with that text, and a wildcard at the end becomes FIND_ANYTHING.
      if (tok.equals("")) {
        if( st.hasMoreTokens() ) {
          tokenTypes[tokenCount++] = FIND_LAST;
          tok = st.nextToken();
          tokens.add(tok);
          if( guard == 0 ) continue;
        }
        tokenTypes[tokenCount++] = FIND_ANYTHING;
        if( guard == 0 ) continue;
      }

      // Any other token is a literal that must start at the current position.
      tokenTypes[tokenCount++] = EXPECT_PATTERN;
      tokens.add(tok);
      if( guard != 0 ) break;
    }

    // If the filter did not end with the wildcard, a final EXPECT_NOTHING step requires the whole
    // name to be consumed.
    if (!tok.equals("")) {
      tokenTypes[tokenCount++] = EXPECT_NOTHING;
    }

  }

  public boolean accept(File dir, String name) {
    int guard = Configuration.guard;
    // A leading FIND_ANYTHING, which also covers the null filter, accepts every name at once.
    if (tokenTypes[0] == FIND_ANYTHING) return true;
    String fileName = name.toLowerCase();
    int currentIndex = 0;
    String tok = null;
    int typeIndex = 0, tokenIndex = 0;
    while (typeIndex < tokenCount) {
      int tt = tokenTypes[typeIndex++];
      if (tt == FIND_ANYTHING) {
        return true;
      } else if (tt == FIND_LAST) {
        tok = (String) tokens.get(tokenIndex++);
        int index = fileName.lastIndexOf(tok);
        if( index >= 0 ) {
          currentIndex = index + tok.length();
          if( guard == 0 ) continue;
        }
        return false;
      } else if (tt == EXPECT_NOTHING) {
        // Accepts only if every character was consumed. Example: after matching "ab" in "ab.c",
        // currentIndex is 2, not 4, so the name is rejected.
        if( currentIndex == fileName.length() ) {
          return true;
        }
        return false;
      } else if (tt != EXPECT_PATTERN)
        throw new RuntimeException(decryptString(""));
      tok = (String) tokens.get(tokenIndex++);
      // The literal must start exactly at currentIndex. Example: "read" in "readme" from 0 is
      // found at 0, so currentIndex becomes 4.
      if( fileName.indexOf(tok, currentIndex) != currentIndex ) {
        return false;
      }
      currentIndex += tok.length();
      if( guard != 0 ) throw new RuntimeException(decryptString(""));
    }
    return true;
  }

  public String toString() {
    return filter;
  }

  /**
   * Walks the steps in order, taking literals from tokens with a separate index, as accept does.
   */
  public String toPattern() {
    int guard = Configuration.guard;
    StringBuffer pattern = new StringBuffer();
    int typeIndex = 0, tokenIndex = 0;
    while (typeIndex < tokenCount) {
      switch (tokenTypes[typeIndex++]) {
        case FIND_ANYTHING:
          pattern.append(decryptString(""));
          if( guard == 0 ) break;

        case FIND_LAST:
          pattern.append(decryptString("")).append((String) tokens.get(tokenIndex++)).append("");
          if( guard == 0 ) break;

        case EXPECT_NOTHING:
          pattern.append(decryptString(""));
          if( guard == 0 ) break;

        case EXPECT_PATTERN:
          pattern.append(decryptString("")).append((String) tokens.get(tokenIndex++)).append("");

      }
      if( guard != 0 ) break;
    }
    return pattern.toString();
  }

  public void setFilter(String filter) {
    this.filter = filter;
    parseFilter(filter);
  }

  public String getFilter() {
    return filter;
  }

  /**
   * Takes one filter argument, prints the filter and its rendered pattern, then lists the matching
   * directory entries.
   */
  public static void main(String args[]) {
    int guard = Configuration.guard;
    if(args.length != 1 ) {
      System.out.println(decryptString(""));
      return;
    }

    WildCardFilter wcf = new WildCardFilter(args[0]);

    System.out.println(decryptString(""));
    System.out.println(decryptString("")+wcf.toString());
    System.out.println(decryptString("")+wcf.toPattern());

    System.out.println(decryptString(""));

    // File.list calls accept once for each directory entry.
    String filesList[] = new File("").list(wcf);

    if (filesList.length == 0) {
      System.out.println(decryptString("")+wcf);
      if( guard == 0 ) return;
    }

    int fileNo = 0;
    while (fileNo < filesList.length) {
      System.out.println(decryptString("")+filesList[fileNo++]);
      if( guard != 0 ) break;
    }
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String inString) {
    if (inString.length() == 0) return inString;
    char[] ca = inString.toCharArray();
    int length = ca.length;
    int i = 0;
    do {
      int key;
      switch (i%5) {
        case 0: key = 68; break;
        case 1: key = 115; break;
        case 2: key = 69; break;
        case 3: key = 47; break;
        default: key = 50; break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    } while (i < length);
    return new String(ca);
  }

}
