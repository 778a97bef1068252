package com.welsavel.rhapsody.db.exception;

/**
 * <code>InvalidNumberOfInsertValuesException</code>s are thrown when invalid number of value arguments is detected.
 */
public final class InvalidNumberOfInsertValuesException
       extends DBQueryException
{
  /**
   * Instantiates a newly created <code>InvalidNumberOfInsertValuesException</code> with a specified detail message
   * and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public InvalidNumberOfInsertValuesException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
