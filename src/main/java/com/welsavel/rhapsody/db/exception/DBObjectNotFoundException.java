package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBObjectNotFoundException</code>s are thrown when attempt is made to refer to non-existing objects (tables,
 * views, columns, etc.).
 */
public final class DBObjectNotFoundException
       extends DBQueryException
{
  /**
   * Instantiates a newly created <code>DBObjectNotFoundException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBObjectNotFoundException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
