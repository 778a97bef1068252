/*
 * Records that a sent message has been ordered for resending. It copies the given SentState and
 * adds the cause: a timeout or a response code. A SentState later built from this state reads that
 * cause to decide which resend counter to raise.
 */
package com.welsavel.rhapsody.messagetracking.states;

public class ResendOrderedState
    extends SentState
{
  public final static int REASON_TIMEOUT = 0;
  public final static int REASON_RESPONSE_CODE = 1;

  private final int reason;

  public ResendOrderedState(SentState sentState, int reason)
  {
    super(sentState);

    // Only 0 and 1 are accepted. Any other value, say 2, throws IllegalArgumentException with the
    // value appended.
    switch (reason)
    {
      case REASON_TIMEOUT:
      case REASON_RESPONSE_CODE:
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
    // Drops the last character of the inherited text so the reason follows the SentState fields.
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
      switch (index % 5)
      {
        case 0:
            key = 91;
            break;
        case 1:
            key = 28;
            break;
        case 2:
            key = 107;
            break;
        case 3:
            key = 70;
            break;
        default:
            key = 111;
            break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    while (index < chars.length);
    return new String(chars);
  }
}
