package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBExecutionException</code> is a base class for any database exception thrown as a result of executed SQL.
 */
public abstract class DBExecutionException
               extends DBException
{
  /**
   * Instantiates a newly created <code>DBExecutionException</code> with a specified detail message.
   * @param detail The detail message.
   */
  protected DBExecutionException(String detail)
  {
    super(detail);
  }

  /**
   * Instantiates a newly created <code>DBExecutionException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  protected DBExecutionException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
