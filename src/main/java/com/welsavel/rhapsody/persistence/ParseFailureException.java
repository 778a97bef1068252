/*
 * A NestedException subclass built from a cause, a message and cause, or nothing; the no-argument
 * form is package-private.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.util.NestedException;

public class ParseFailureException extends NestedException {

  ParseFailureException() {
  }

  public ParseFailureException(Throwable cause) {
    super(cause);
  }

  public ParseFailureException(String message, Throwable cause) {
    super(message, cause);
  }

}
