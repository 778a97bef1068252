/*
 * Checked exception for a transaction that could not be rolled back.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 *  Transaction failed to be rolled back.
 */
public class RollBackFailedException extends RhapsodyException {

  /**
   * Carries a message only.
   */
  public RollBackFailedException(String message) {
    super(message);
  }


  /**
   * Keeps the underlying failure as the cause.
   */
  public RollBackFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
