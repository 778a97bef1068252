package com.welsavel.rhapsody.db.exception;

/**
 * <code>SQLSyntaxExceptions</code>s are thrown when syntax error occurs during execution of SQL.
 */
public final class SQLSyntaxException
       extends DBQueryException
{
  /**
   * Instantiates a newly created <code>SQLSyntaxException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public SQLSyntaxException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
