package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBInvalidTransactionStateException</code>s are thrown when an invalid transaction state is attempted.
 */
public class DBInvalidTransactionStateException
       extends DBRuntimeException
{
  /**
   * Instantiates a newly created <code>DBInvalidTransactionStateException</code> with a specified detail message
   * and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBInvalidTransactionStateException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
