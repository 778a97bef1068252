/*
 * Marks a sent message as answered successfully. It keeps every SentState field and counter from
 * the given state and adds the response message id and its ResponseMessageInfo. Its text form
 * appends both values to the SentState text.
 */
package com.welsavel.rhapsody.messagetracking.states;

import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;

public class SuccessState
    extends SentState
{
  private final long responseMessageId;
  private final ResponseMessageInfo responseMessageInfo;

  public SuccessState(SentState sentState, long responseMessageId,
      ResponseMessageInfo responseMessageInfo)
  {
    super(sentState);

    // Neither response value is validated. A null responseMessageInfo is kept and appears as null
    // in toString.
    this.responseMessageId = responseMessageId;
    this.responseMessageInfo = responseMessageInfo;
  }

  public long getResponseMessageId()
  {
    return responseMessageId;
  }

  public ResponseMessageInfo getResponseMessageInfo()
  {
    return responseMessageInfo;
  }

  public String toString()
  {
    StringBuffer stringBuffer = new StringBuffer(super.toString());
    // Drops the last character of the inherited text before the response fields are appended.
    stringBuffer.setLength(stringBuffer.length() - 1);
    stringBuffer.append(decode(""));
    stringBuffer.append(getResponseMessageId());
    stringBuffer.append(decode(""));
    stringBuffer.append(getResponseMessageInfo());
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
            key = 40;
            break;
        case 1:
            key = 62;
            break;
        case 2:
            key = 96;
            break;
        case 3:
            key = 123;
            break;
        default:
            key = 5;
            break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    while (index < chars.length);
    return new String(chars);
  }
}
