package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBConstraintViolationException</code>s are thrown when database constraint violation occurs.
 */
public class DBConstraintViolationException
       extends DBRuntimeException
{
  /**
   * Instantiates a newly created <code>DBConstraintViolationException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBConstraintViolationException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
