package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * Sub-class RhapsodyException for message size related exceptions.
 *
 */
public class MemoryLimitException extends RhapsodyException {
  public MemoryLimitException(String message) {
    super(message);
  }
}
