/*
 * Wraps a TrackedMessageInfo loaded from the database as a TrackingState, and keeps the
 * persistence object it came from alongside it. getOriginalMessageInformation hands back the
 * wrapped info. getTrackingId answers from a static assertion flag rather than from either field.
 * A private per-index XOR routine for strings sits beside them.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingState;

/**
 * TrackingState implementation that wraps TrackedMessageInfo from the database
 */
class DatabaseTrackingState implements TrackingState {
  private final DatabaseMessageTrackingPersistence persistence;
  /**
   * getOriginalMessageInformation returns this same reference.
   */
  private final TrackedMessageInfo originalInfo;

  /**
   * Constructor for the DatabaseTrackingState object
   */
  DatabaseTrackingState(DatabaseMessageTrackingPersistence persistence, TrackedMessageInfo originalInfo) {
    this.persistence = persistence;
    this.originalInfo = originalInfo;
  }

  /**
   * @return The OriginalMessageInformation value
   */
  public TrackedMessageInfo getOriginalMessageInformation() {
    return originalInfo;
  }

  /**
   * @return The TrackingId value
   */
  public long getTrackingId() {
	// With assertions enabled for DatabaseMessageTrackingPersistence this throws AssertionError;
	// with them disabled the method returns 0.
	if(!DatabaseTrackingState.assertionDisabled){
    //XXXX need something here probably to get database information when needed
    throw new AssertionError();
	}
    return 0;
  }

  /**
   * Computed once at class load from DatabaseMessageTrackingPersistence, not from this class, so
   * the assertion setting for that class decides how getTrackingId behaves.
   */
  static final boolean assertionDisabled = !DatabaseMessageTrackingPersistence.class.desiredAssertionStatus();
  

  
  /**
   * Returns a same-length string in which each character is XORed with one of five keys, picked by
   * its index modulo 5; empty input is returned at once.
   */
  private static String decodeString(String str) {
    if (str.length() == 0) return str;
    char[] strChars = str.toCharArray();
    int strLen = strChars.length;
    
    // Longer input checks the end index before each XOR, while a one-character input XORs index 0
    // first; either way each index is XORed once before the return.
    boolean startDecode = (strLen > 1);

    int i = 0;
    
    do {
      if (startDecode) {
        if (i >= strLen) {
          return new String(strChars);
        }
        startDecode = false;
      }
      else {
        char[] _strChars = strChars;
        int tmpIndex = i;
        
        do {
          char strChar = _strChars[tmpIndex];
          int decodeKey;

          // Example: index 7 gives 7 % 5 = 2, so that character is XORed with 0x5d, and index 5
          // wraps back to case 0.
          switch (i % 5) {
            case 0:
              decodeKey = 0x29;
              break;

            case 1:
              decodeKey = 0x27;
              break;

            case 2:
              decodeKey = 0x5d;
              break;

            case 3:
              decodeKey = 0x78;
              break;

            default:
              decodeKey = 0x6d;
              break;
          }
          
          // The change is made in place, on the array from toCharArray, which is a copy, so the
          // input string stays unchanged.
          _strChars[tmpIndex] = (char)(strChar ^ decodeKey);
          
        } while (false);
        
        i++;
        
        if (strLen != 0) {
          startDecode = true;
        }
        else {
          startDecode = true;
          strChars = _strChars;
          tmpIndex = strLen;
        }
      }
    } while (true);
  }
}
