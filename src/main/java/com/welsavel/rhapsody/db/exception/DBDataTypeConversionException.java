package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBDataTypeConversionExceptions</code>s are thrown when datatypes mismatch.
 */
public final class DBDataTypeConversionException
       extends DBQueryException
{
  /**
   * Instantiates a newly created <code>DBDataTypeConversionException</code> with a specified detail message and
   * cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBDataTypeConversionException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
