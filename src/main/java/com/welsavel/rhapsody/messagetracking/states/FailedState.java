/*
 * Marks a sent tracked message as failed. It copies every field of the given SentState and adds a
 * reason code, which must be one of the three constants below. Its text form extends the SentState
 * text with that reason.
 */
package com.welsavel.rhapsody.messagetracking.states;

public class FailedState
    extends SentState
{
  public final static int REASON_TIMED_OUT = 0;
  public final static int REASON_UNACCEPTABLE_RESPONSE = 1;
  public final static int REASON_UNSOLICITED_RESPONSE = 2;

  /**
   * Always 0, 1 or 2, because the constructor rejects every other value.
   */
  private final int reason;

  public FailedState(SentState sentState, int reason)
  {
    super(sentState);

    // Any value outside 0 to 2, for example 5, falls to the default branch and throws
    // IllegalArgumentException with the value appended, so no FailedState can hold an unknown
    // reason.
    switch (reason)
    {
      case REASON_TIMED_OUT:
      case REASON_UNACCEPTABLE_RESPONSE:
      case REASON_UNSOLICITED_RESPONSE:
          this.reason = reason;
          break;

      default:
          throw new IllegalArgumentException(decode("") + reason);
    }
  }

  public int getReason()
  {
    return reason;
  }

  public String toString()
  {
    StringBuffer stringBuffer = new StringBuffer(super.toString());
    // Drops the last character of the inherited text before the reason is appended.
    stringBuffer.setLength(stringBuffer.length() - 1);
    stringBuffer.append(decode(""));
    stringBuffer.append(getReason());
    stringBuffer.append("");
    return stringBuffer.toString();
  }

  /** Decodes an encoded string literal. */
  private static String decode(String encoded)
  {
    // An empty input is returned at once, since the do-while would otherwise read chars[0] of an
    // empty array.
    if (encoded.length() == 0) return encoded;
    char[] chars = encoded.toCharArray();
    int index = 0;
    do
    {
      int key;
      // The XOR key repeats every five character positions, and XOR with the same key undoes
      // itself.
      switch (index % 5)
      {
        case 0:
            key = 117;
            break;
        case 1:
            key = 47;
            break;
        case 2:
            key = 113;
            break;
        case 3:
            key = 7;
            break;
        default:
            key = 21;
            break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    while (index < chars.length);
    return new String(chars);
  }
}
