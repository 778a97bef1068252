package com.welsavel.rhapsody.db.exception;

/**
 * <code>DBException</code> is the base class of every database error.
 */
public abstract class DBException
               extends Exception
{
  protected DBException(String detail)
  {
    super(detail);
  }

  protected DBException(String detail, Throwable cause)
  {
    super(detail, cause);
  }

  /**
   * Returns the exception that caused this one, or <code>null</code>.
   */
  public Throwable getNestedException()
  {
    return getCause();
  }
}
