package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBQueryException</code>s are thrown when refering to non-existing range of returned table rows is attempted
 * and every other exception that does not indicate permanent breakdown of the database connection.
 */
public class DBQueryException
       extends DBExecutionException
{
  /**
   * Instantiates a newly created <code>DBQueryException</code> with a specified detail message and cause.
   *
   * @param detail The detail message.
   * @param cause The cause.
   */
  public DBQueryException(String detail, Throwable cause)
  {
    super(detail, cause);
  }
}
