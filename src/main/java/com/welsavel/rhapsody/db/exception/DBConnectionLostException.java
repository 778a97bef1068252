package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBConnectionLostException</code>s are thrown when connection was lost for some reason.
 */
public class DBConnectionLostException
       extends DBRuntimeException
{
  /**
   * Instantiates a newly created <code>DBConnectionLostException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBConnectionLostException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
