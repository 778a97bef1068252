/*
 * Rhapsody exception for invalid selectors; its constructors are package-private, so only this
 * package can create one.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

public class InvalidSelectorException extends RhapsodyException {
  InvalidSelectorException(String message) {
    super(message);
  }
  InvalidSelectorException(String message, Throwable th) {
    super(message, th);
  }
}
