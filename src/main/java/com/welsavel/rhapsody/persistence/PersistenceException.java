/*
 * Unchecked exception that keeps its own cause field, adding the cause's message to getMessage and
 * printing the cause's stack trace after its own.
 */
package com.welsavel.rhapsody.persistence;

import java.io.PrintStream;
import java.io.PrintWriter;

public class PersistenceException extends RuntimeException {

  private Throwable cause = null;

  PersistenceException(String message) {
    super(message);
  }

  PersistenceException(Throwable cause) {
    // The cause is dereferenced here, so a null cause throws NullPointerException.
    super(decodeString("") + cause.getMessage());
    this.cause = cause;
  }

  PersistenceException(String message, Throwable cause) {
    super(message);
    this.cause = cause;
  }

  public String getMessage() {
    if (this.cause != null) {
      return super.getMessage() + decodeString("") + this.cause.getMessage();
    } else {
      return super.getMessage();
    }
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintStream s) {
    // Locking the stream keeps both traces together when other threads print to it.
    synchronized (s) {
      super.printStackTrace(s);
      if (this.cause != null) {
        s.println(decodeString(""));

        this.cause.printStackTrace(s);
      }
    }
  }

  public void printStackTrace(PrintWriter s) {
    synchronized (s) {
      super.printStackTrace(s);
      if (this.cause != null) {
        s.println(decodeString(""));

        this.cause.printStackTrace(s);
      }
    }
  }


  /**
   * XORs each character with a key cycling every five positions; the empty check prevents the
   * do-while from indexing an empty array.
   */
  private static String decodeString(String arg) {
    if (arg.length() == 0) return arg;
    char[] out = arg.toCharArray();
    int offset = 0;

    do {
      out[offset] ^=
        offset % 5 == 0 ? 65 :
        offset % 5 == 1 ? 3 :
        offset % 5 == 2 ? 100 :
        offset % 5 == 3 ? 111 :
        59;
      offset += 1;
    } while (offset < out.length);
    return new String(out);
  }

}
