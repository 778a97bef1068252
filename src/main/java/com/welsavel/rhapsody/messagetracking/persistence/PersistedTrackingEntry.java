/*
 * Holds one pending tracking record as three final values: a tracking id, a queued message id and
 * a communication point id. LoadTrackedMessagesQuery builds one per result row, and the values are
 * read back only through package-private getters. toString joins the three values, each after a
 * label string from the class's own XOR routine, and the result is used when logging entries.
 */
package com.welsavel.rhapsody.messagetracking.persistence;

/**
 * Meta information about the TrackedMessageInfo for a message that needs tracking but has not yet been notified sent
 */
class PersistedTrackingEntry {
  private final long trackingId;
  private final long messageId;
  /**
   * Already resolved through DatabaseIDMap before construction, so it holds the id string rather
   * than the stored integer.
   */
  private final String communicationPointId;

  PersistedTrackingEntry(long trackingId, long messageId, String communicationPointId) {
    this.trackingId = trackingId;
    this.messageId = messageId;
    this.communicationPointId = communicationPointId;
  }

  long getTrackingId() {
    return this.trackingId;
  }

  long getMessageId() {
    return this.messageId;
  }

  String getCommunicationPointId() {
    return this.communicationPointId;
  }

  /**
   * Appends label, tracking id, label, message id, label and communication point id, then a final
   * literal, always in this order.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(decodeString("")).append(getTrackingId());
    buf.append(decodeString("")).append(getMessageId());
    buf.append(decodeString("")).append(getCommunicationPointId());
    buf.append("");
    return buf.toString();
  }
  /**
   * Returns a same-length copy of the input with each character XORed by a key chosen from its
   * index modulo 5; empty input comes back unchanged.
   */
  private static String decodeString(String str) {
    if (str.length() == 0) return str;
    char[] strChars = str.toCharArray();
    int strLen = strChars.length;
    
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

          switch (i % 5) {
            case 0:
              decodeKey = 0x44;
              break;

            case 1:
              decodeKey = 0x1f;
              break;

            case 2:
              decodeKey = 0x32;
              break;

            case 3:
              decodeKey = 0x30;
              break;

            default:
              decodeKey = 0x21;
              break;
          }
          
          _strChars[tmpIndex] = (char)(strChar ^ decodeKey);
          
        } while (false);
        
        // Advancing i both moves to the next character and selects the next key; index 5 wraps
        // back to key 0x44.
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
