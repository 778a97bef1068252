package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBClosedException</code> instances indicate that an operation was performed on a closed
 * <code>Connection</code>, <code>Statement</code>, <code>PreparedStatement</code>, <code>CallableStatement</code>, or
 * <code>ResultSet</code>.
 */
public class DBClosedException extends DBException
{
  /**
   * Serial version identifier.
   */
  private static final long serialVersionUID = 954368328065767685L;

  /**
   * Instantiates a newly created <code>DBClosedException</code> with the default detail message.
   */
  public DBClosedException()
  {
    super(unscramble(""));
  }

  /**
   * Instantiates a newly created <code>DBClosedException</code> with the specified detail message.
   *
   * @param detail The detail message.
   */
  public DBClosedException(String detail)
  {
    super(detail);
  }

  /**
   * Decodes an obfuscated string literal by XOR-ing each character with a rotating key.
   *
   * @param value encoded value
   * @return unscrambled string
   */
  private static String unscramble(String value)
  {
    if (value.length() == 0) return value;
    char[] v = value.toCharArray();
    int len = v.length;
    int k = 0;
    do
    {
      switch (k % 5)
      {
      case 0:
        v[k] = (char)(v[k] ^ 0x78);
        break;
      case 1:
        v[k] = (char)(v[k] ^ 0x51);
        break;
      case 2:
        v[k] = (char)(v[k] ^ 0x57);
        break;
      case 3:
        v[k] = (char)(v[k] ^ 0x2F);
        break;
      default:
        v[k] = (char)(v[k] ^ 0x2A);
      }
      k++;
    }
    while (k < len);
    return new String(v);
  }
}
