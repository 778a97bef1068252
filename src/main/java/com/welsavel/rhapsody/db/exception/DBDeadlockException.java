package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBDeadlockException</code>s are thrown when database deadlock occurrs.
 */
public class DBDeadlockException
       extends DBRuntimeException
{
  /**
   * Instantiates a newly created <code>DBDeadlockException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBDeadlockException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
