package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBRuntimeException</code> is a base class for every permanent database runtime error.
 */
public abstract class DBRuntimeException
               extends DBExecutionException
{
  /**
   * Instantiates a newly created <code>DBRuntimeException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBRuntimeException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
